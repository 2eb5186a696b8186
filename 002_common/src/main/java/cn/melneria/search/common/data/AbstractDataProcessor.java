/*
 * Adds the package-private getData through which data sources read processor results.
 */
package cn.melneria.search.common.data;

public abstract class AbstractDataProcessor implements DataProcessor {
	abstract <T> T getData();
}
