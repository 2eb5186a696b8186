package cn.melneria.search.common.util;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResourceUtilTest {

	@Test
	public void classpathGivesOnlyFilesThatExist() {
		assertTrue(ResourceUtil.getResourceInClasspath("config.properties").exists());
		// inside the junit jar: no file, so findFile goes on to the working directory
		assertNull(ResourceUtil.getResourceInClasspath("org/junit/Test.class"));
	}
}
