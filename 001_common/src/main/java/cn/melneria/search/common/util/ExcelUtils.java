/*
 * Converts between jxl spreadsheets and Java beans or maps. For export, processLabels chooses the
 * columns and fills the instance's outFields and headers lists. writeDataToExcel then writes a
 * header row and one row per element, reading each value through getReadMethodValue; the
 * exportExcel variants wrap it for an HTTP response or a local file and return a status message
 * instead of throwing. For import, importExcelData reads uploaded workbooks into numbered rows of
 * strings, and importExcel turns each row into a new bean through setWriteMethodValue and
 * typeConvert. Because outFields and headers are instance state replaced by each export or
 * convert, calls on one instance overwrite each other's columns.
 */
package cn.melneria.search.common.util;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;
import jxl.write.DateFormat;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.fileupload.FileUploadException;
import org.springframework.beans.BeanUtils;
import org.springframework.util.StringUtils;

/**
 * 导入转换Excel数据为对象集合或Map集合,可以把集合或Map导出为Excel表格数据.
 * 
 * <pre>
 * <b>1.导出Excel：从对象集合导出为(分工作表)Excel</b>
 * 注意：对应对象必须有get或is/set方法,get方法应该返回普通类型值
 * 例：
 * public class Person {
 * 	 public Date getTime();
 *   public String getName();
 *   public String getSex();
 *   ......
 * }
 * 导出实现方式是通过response以流的形式,传递到浏览器,自动弹出"另保存"对话框导出指定的文件名的Excel文件。
 * 
 * <b>2.导入Excel：</b>
 * ExcelUtils excelToBean = new ExcelUtils();
 * List<Person> result = excelToBean.importExcel(request,Person.class,propertys,row);
 * </pre>
 * 
 * <pre>
 * <b>Excel表格格式示例：</b>
 * 
 * name.    sex.		time.
 * jack(name1)   m(M)		2013-02-03 13:58:20
 * ......   	......		......
 * 
 * 注意:java对象becan属性propertys对应的标签名可以去掉。
 * </pre>
 */
public class ExcelUtils {

	/**
	 * 默认日期格式
	 */
	public static final String DEFUALT_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	
	/**
	 * Column titles in the same order as outFields; processLabels rebuilds both lists.
	 */
	private List<String> headers = new ArrayList<String>();// 表格标题名

	// 导出EXCEL时,导出对象的属性名,对应headers
	private List<String> outFields = new ArrayList<String>();
	
	/**
	 * Pattern for Date cells in writeDataToExcel; a null or empty value means
	 * DEFUALT_DATETIME_FORMAT. Import parsing does not use it.
	 */
	private String datetimeFormat;
	
	public String getDatetimeFormat() {
		return datetimeFormat;
	}

	public void setDatetimeFormat(String datetimeFormat) {
		this.datetimeFormat = datetimeFormat;
	}

	/**
	 * Copies each outFields entry of source into target under that name through
	 * getReadMethodValue, so dotted and name() entries work too; a null value becomes an empty
	 * string. While outFields is still empty, the columns are first derived from source itself.
	 */
	public void copyProperties(Object source, Map<String, Object> target)
			throws Exception {

		if (source == null) {
			throw new NullPointerException("Source must not be null");
		}
		if (target == null) {
			throw new NullPointerException("Target must not be null");
		}

		if (outFields.isEmpty()) {
			processLabels(source, null);
		}

		for (int i = 0; i < outFields.size(); i++) {
			String name = outFields.get(i);
			Object value = getReadMethodValue(source, name);
			target.put(name, value == null ? "" : value);
		}
	}

	public List<Map<String, Object>> convert(List<Object> source,
			String[] labels) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		if (source == null || source.size() <= 0) {
			return result;
		}

		if (labels != null && labels.length > 0) {
			// Labels given here are used as property names as they stand, without the name:title
			// split of processLabels, and headers is left unchanged.
			outFields = Arrays.asList(labels);
		} else {
			// Columns come from the first element only, so later elements are read with the same
			// names; source is known to be non-empty at this point.
			processLabels(source.size() == 0 ? null : source.get(0), labels);
		}

		for (Object bean : source) {
			Map<String, Object> target = new HashMap<String, Object>();
			try {
				// A failed copy still adds the partly filled map, so the result keeps one map per
				// source element.
				copyProperties(bean, target);
			} catch (Exception e) {
				e.printStackTrace();
			}
			result.add(target);
		}

		return result;
	}

	/**
	 * 判断对象是否使用可用属性
	 * 
	 * @param clazz
	 * @return 是否为可以用属性 true可以, false忽略
	 */
	private boolean isUsableProperty(Class<?> clazz) {
		boolean usable = false;
		// String,Number,Date类型 可用
		if (String.class.isAssignableFrom(clazz)) {
			usable = true;
		} else if (Number.class.isAssignableFrom(clazz)) {
			usable = true;
		} else if (java.util.Date.class.isAssignableFrom(clazz)) {
			usable = true;
		}
		return usable;
	}

	/**
	 * 使用getClass().getMethod()应对应该为public方法,否刚将抛出错误提示java.lang.IllegalAccessException
	 * : Class
	 * org.springframework.beans.factory.support.DefaultListableBeanFactory can
	 * not access a member of class cn.melneria.search.customer.model.Customer with
	 * modifiers "public"
	 * 
	 * 如果使用BeanUtils.getPropertyDescriptor(source.getClass(),
	 * name)方法,对问您方法也可用,这个方法内部实现了,会设置setAccessible(true);
	 */
	public Object getReadMethodValue(Object source, String name) {
		// Resolves a name in three forms: total() calls the public no-argument method total, name
		// uses the bean getter, and send.name reads send and then resolves name on it recursively.
		// The split is at the first dot, so a.b.c becomes a and then b.c. Every failure, missing
		// member, null, Map or Collection value yields an empty string rather than an exception.
		if (name == null || name.trim().length() == 0) {
			return "";
		}

		String tmpName = name.trim();

		// 1.处理total()这种情况,一个对象的方法
		if (tmpName.indexOf(".") == -1) {
			Method readMethod = null;
			if (tmpName.endsWith("()")) {
				tmpName = tmpName.substring(0, tmpName.length() - 2);
				try {
					// getMethod finds only public methods, inherited ones included; a missing
					// method leaves readMethod null.
					readMethod = source.getClass().getMethod(tmpName);
				} catch (SecurityException e) {

				} catch (NoSuchMethodException e) {

				}
				if (readMethod == null) {
					return "";
				}
			} else {
				// 2. 对象普通属性
				PropertyDescriptor sourcePd = BeanUtils.getPropertyDescriptor(
						source.getClass(), tmpName);
				if (sourcePd == null || sourcePd.getReadMethod() == null) {
					return "";
				}
				readMethod = sourcePd.getReadMethod();
			}
			// A public method on a non-public class cannot be invoked reflectively from here
			// unless setAccessible is called.
			if (!Modifier.isPublic(readMethod.getDeclaringClass().getModifiers())) {
				readMethod.setAccessible(true);
			}
			Object value = null;
			try {
				// Exceptions from the call are swallowed; value stays null, so the result is an
				// empty string.
				value = readMethod.invoke(source);
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
			if (value == null) {
				return "";
			} else {
				// Maps and collections cannot fill a single cell, so they are reported as empty.
				if (value instanceof Map<?, ?> || value instanceof Collection<?>) {
					return "";
				} else {
					return value;
				}
			}
		} else {
			// 3. 对象，子对象属性，如send.name
			String firstName = tmpName.substring(0, tmpName.indexOf("."));
			String lastName = tmpName.substring(tmpName.indexOf(".") + 1);

			Method readMethod = null;

			// 对象普通属性
			if (firstName.endsWith("()")) {
				firstName = firstName.substring(0, firstName.length() - 2);
				try {
					readMethod = source.getClass().getMethod(firstName);
				} catch (SecurityException e) {

				} catch (NoSuchMethodException e) {

				}
				if (readMethod == null) {
					return "";
				}
			} else {
				PropertyDescriptor sourcePd = BeanUtils.getPropertyDescriptor(
						source.getClass(), firstName);
				if (sourcePd == null || sourcePd.getReadMethod() == null) {
					return "";
				}
				readMethod = sourcePd.getReadMethod();
			}
			if (!Modifier.isPublic(readMethod.getDeclaringClass().getModifiers())) {
				readMethod.setAccessible(true);
			}
			Object value = null;
			try {
				value = readMethod.invoke(source);
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
			if (value == null) {
				return "";
			} else {
				if (value instanceof Map<?, ?> || value instanceof Collection<?>) {
					return "";
				} else {
					// The rest of the path is resolved against the child; a null, Map or
					// Collection child has already ended the call with an empty string.
					return getReadMethodValue(value, lastName);
				}
			}
		}
	}

	/**
	 * EXCEL单元格值转换为java对象的属性和值
	 * @param source
	 * @param property
	 * @param value
	 * @throws Exception
	 */
	public void setWriteMethodValue(Object source, String property, String value)
			throws Exception {
		if (source == null) {
			throw new NullPointerException("Source must not be null");
		}
		// Paths use the dotted form of getReadMethodValue but not the name() form; a missing
		// setter makes the call do nothing.
		if (property == null || "".equals(property.trim())) {
			throw new NullPointerException("property must not be null");
		}

		String tmpName = property.trim();

		if (tmpName.indexOf(".") == -1) {
			// 对象普通属性
			PropertyDescriptor sourcePd = BeanUtils.getPropertyDescriptor(source.getClass(), tmpName);
			if (sourcePd == null || sourcePd.getWriteMethod() == null) {
				return;
			}
			Method writeMethod = sourcePd.getWriteMethod();
			if (!Modifier.isPublic(writeMethod.getDeclaringClass()
					.getModifiers())) {
				writeMethod.setAccessible(true);
			}
			Class<?>[] classs = writeMethod.getParameterTypes();
			if (classs == null || classs.length == 0) {
				return;
			}
			// 把String类型的属性值转换为对应对象类型的属性值
			Class<?> c = classs[0];
			// An unsupported parameter type gives null and the setter is skipped, while a parse
			// error passes up to the caller.
			Object target = typeConvert(value, c);
			if (target != null) {
				writeMethod.invoke(source, target);
			}
		} else {
			// 子对象
			String firstName = tmpName.substring(0, tmpName.indexOf("."));
			String lastName = tmpName.substring(tmpName.indexOf(".") + 1);
			PropertyDescriptor sourcePd = BeanUtils.getPropertyDescriptor(source.getClass(),firstName);
			if (sourcePd == null || sourcePd.getWriteMethod() == null) {
				return;
			}
			Method writeMethod = sourcePd.getWriteMethod();
			if (!Modifier.isPublic(writeMethod.getDeclaringClass().getModifiers())) {
				writeMethod.setAccessible(true);
			}
			Class<?>[] classs = writeMethod.getParameterTypes();
			if (classs == null || classs.length == 0) {
				return;
			}
			// A child set by an earlier column, such as send.name before send.sex, is kept.
			Object source1 = getReadMethodValue(source, firstName);
			// getReadMethodValue returns an empty string for a missing child, which fails this
			// type check. A new child is then built with its no-argument constructor and stored
			// before the rest of the path is set on it.
			if (!classs[0].isInstance(source1)) {
				source1 = classs[0].newInstance();
				writeMethod.invoke(source, source1);
			}

			setWriteMethodValue(source1, lastName, value);
		}
	}

	/**
	 * 把String类型的属性值转换为对应对象类型的属性值
	 * @param source
	 * @param target
	 * @return
	 * @throws ParseException
	 */
	public Object typeConvert(String source, Class<?> target)
			throws ParseException {
		// Dates always use DEFUALT_DATETIME_FORMAT, not the datetimeFormat field, so imported date
		// cells must match yyyy-MM-dd HH:mm:ss.
		if (target == Date.class) {
			SimpleDateFormat sdf = new SimpleDateFormat(DEFUALT_DATETIME_FORMAT);
			return sdf.parse(source);
		}
		// The numeric parses throw NumberFormatException on empty or non-numeric text, which
		// importExcel turns into a null result.
		if (target == int.class || target == Integer.class) {
			return Integer.parseInt(source);
		}
		if (target == byte.class || target == Byte.class) {
			return Byte.parseByte(source);
		}
		if (target == short.class || target == Short.class) {
			return Short.parseShort(source);
		}
		if (target == float.class || target == Float.class) {
			return Float.parseFloat(source);
		}
		if (target == double.class || target == Double.class) {
			return Double.parseDouble(source);
		}
		if (target == long.class || target == Long.class) {
			return Long.parseLong(source);
		}
		if (target == Boolean.class || target == boolean.class) {
			// parseBoolean gives true only for true in any letter case; any other text, empty text
			// included, gives false.
			return Boolean.parseBoolean(source);
		}
		if (target == String.class) {
			return source;
		}

		// Any type not listed above, such as a nested bean, yields null, so the caller skips the
		// property.
		return null;
	}

	/**
	 * 设置Excel 各标题
	 * 
	 * @param source
	 * @param labels
	 *            属性名:将会在EXCEL中显示的标题名称,不设置按默认获取
	 */
	private void processLabels(Object source, String[] labels) {
		// Replacing both lists drops the columns of any earlier call, including a fixed-size list
		// set by convert that could not be added to.
		outFields = new ArrayList<String>();
		headers = new ArrayList<String>();

		if (labels != null && labels.length != 0) {
			for (String label : labels) {
				// Each label is property:title, so name:姓名 gives column name with header 姓名. A
				// label with no title, such as sex:, splits into one part and is skipped. A label
				// with more than one colon or an empty property is skipped too.
				String[] ss = label.trim().split(":");
				if (ss.length != 2 || ss[0].trim().length() == 0) {
					continue;
				}
				outFields.add(ss[0].trim());
				if (ss[1].trim().length() == 0) {
					headers.add(ss[0].trim());
				} else {
					headers.add(ss[1].trim());
				}
			}
		} else {

			if (source == null) {
				throw new NullPointerException("Source must not be null");
			}

			// Map keys become columns in the map's own iteration order.
			if (source instanceof Map) {
				Map<?, ?> map = (Map<?, ?>) source;
				CollectionUtils.addAll(outFields, map.keySet().iterator());
			} else {
				PropertyDescriptor[] sourcePds = BeanUtils
						.getPropertyDescriptors(source.getClass());

				for (int i = 0; i < sourcePds.length; i++) {
					PropertyDescriptor sourcePd = sourcePds[i];
					if ("class".equals(sourcePd.getName())) {
						continue;
					}
					// Only properties with both a getter and a setter are exported; read-only ones
					// are left out.
					if (sourcePd.getWriteMethod() == null
							|| sourcePd.getReadMethod() == null) {
						continue;
					}
					Method readMethod = sourcePd.getReadMethod();
					// 可变参数、基本类型或String/Number/Date类型的属性才会导出
					if (readMethod.isVarArgs()
							|| readMethod.getReturnType().isPrimitive()
							|| isUsableProperty(readMethod.getReturnType())) {
						outFields.add(sourcePd.getName());
					}
				}
			}
			// Without labels, the headers are the property or key names themselves.
			headers.addAll(outFields);
		}
	}

	/**
	 * 导出JAVABEAN 为EXCEL,数据写到指定文工作表中
	 * 
	 * @param workbook
	 *            jxl工作薄
	 * @param result
	 *            显示的信息内容
	 * @param labels
	 *            javabean/map属性名:可以为空,自定义属性将被忽略,为true不允许自定义属性即属性类型不是基本类型
	 * @throws WriteException
	 * @throws RowsExceededException
	 */
	public void writeDataToExcel(WritableWorkbook workbook,
			List<?> result, String[] labels) throws RowsExceededException,
			WriteException {

		if (workbook == null) {
			throw new NullPointerException("WritableWorkbook must not be null");
		}
		if (result == null || result.size() == 0) {
			throw new NullPointerException(
					"Result - this collection must not be empty: it must contain at least 1 element");
		}

		// The first element decides the columns, so the other elements are read with the same
		// names.
		processLabels(result.get(0), labels);
		
		// 设置EXCEL EXCEL的第一个工作区的名称为First Sheet,位置在第0位置
		WritableSheet sheet = workbook.createSheet("First Sheet", 0);
		// Row 0 holds the headers and data starts at row 1; col restarts at 0 for each data row.
		int col = 0;// col列数
		int row = 0;// row行数
		
		//创建日期格式,未设置时使用"yyyy-MM-dd HH:mm:ss"
		WritableCellFormat wcfDatetimeFormat = new WritableCellFormat(new DateFormat(StringUtils.isEmpty(datetimeFormat)?DEFUALT_DATETIME_FORMAT:datetimeFormat));
		
		col = 0;
		// 添加表格标题
		for (String title : headers) {
			Label label = new Label(col++, row, title);
			sheet.addCell(label);
		}
		// 填充表格数据
		for (int i = 0; i < result.size(); i++) {
			col = 0;// col列数
			row++;// row行数
			Object data = result.get(i);
			for (String name : outFields) {
				// 返回值类型支持: Date/基本类型/基本类型包装类-非格式监测,否则出错
				Object value = null;
				if (data instanceof Map) {
					// Map elements are read by key directly, so dotted and name() labels resolve
					// only for beans; a missing key gives null, which is written as the text null.
					value = ((Map<?, ?>) data).get(name);
				} else {
					value = getReadMethodValue(data, name);
				}
				// Dates become real date cells in the chosen pattern; every other value, numbers
				// included, is written as text through String.valueOf.
				if (value instanceof Date) {
					DateTime dateTime = new DateTime(col++, row,(Date) value,wcfDatetimeFormat);
					sheet.addCell(dateTime);
				}else{
					Label label = new Label(col++, row, String.valueOf(value));
					sheet.addCell(label);
				}
			}
		}
	}

	/**
	 * 导出List为EXCEL
	 * 
	 * @param response
	 *            返回页面
	 * @param result
	 *            显示的信息内容
	 * @param labels
	 *            javabean/map属性名:可以为空,自定义属性将被忽略,为true不允许自定义属性即属性类型不是基本类型
	 * @return 操作提示信息
	 */
	public String exportExcel(HttpServletRequest request,
			HttpServletResponse response, List<?> result, String[] labels,String fileName) {
		String message = null;
		// An empty result returns a message before anything is written to the response.
		if (result == null || result.size() == 0) {
			message = "结果集不能为空";
			return message;
		}
		WritableWorkbook workbook = null;
		try {
			// FileUtils.exportFile supplies the download target for fileName plus .xls; the
			// workbook is written to it only after all cells are added.
			workbook = Workbook.createWorkbook(FileUtils.exportFile(request, response, fileName + ".xls"));
			writeDataToExcel(workbook, result, labels);
			workbook.write();
			message = "数据导出成功";
		} catch (IOException e) {
			message = "数据导出失败IOException：" + e;
		} catch (RowsExceededException e) {
			message = "数据导出失败RowsExceededException:" + e;
		} catch (WriteException e) {
			message = "数据导出失败WriteException:" + e;
		} finally {
			// Closing in finally releases the workbook even after a write error; close failures
			// are only printed.
			try {
				if (workbook != null) {
					workbook.close();
					workbook = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (WriteException e) {
				e.printStackTrace();
			}
		}
		return message;
	}

	/**
	 * 导出EXCEL文件到本地磁盘指定目录(路径+文件名称.xls)
	 * 
	 * @param result
	 *            显示的信息内容
	 * @param labels
	 *            javabean属性名:可以为空,自定义属性将被忽略,为true不允许自定义属性即属性类型不是基本类型
	 * @param file
	 *            本机所在的文件路径
	 * @return
	 */
	public String exportExcel(List<?> result, String[] labels, File file) {
		String message = null;

		WritableWorkbook workbook = null;
		FileOutputStream fos = null;
		try {
			// This variant does not check result: a null or empty list makes writeDataToExcel
			// throw NullPointerException, which reaches the caller after the finally block runs.
			fos = new FileOutputStream(file);
			workbook = Workbook.createWorkbook(fos);
			writeDataToExcel(workbook, result, labels);
			workbook.write();
			message = "数据导出成功";
		} catch (IOException e) {
			message = "数据导出失败IOException：" + e;
		} catch (RowsExceededException e) {
			message = "数据导出失败RowsExceededException:" + e;
		} catch (WriteException e) {
			message = "数据导出失败WriteException:" + e;
		} finally {
			try {
				// The workbook is closed before the stream it writes to.
				if (workbook != null) {
					workbook.close();
					workbook = null;
				}
				if (fos != null) {
					fos.close();
					fos = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (WriteException e) {
				e.printStackTrace();
			}
		}
		return message;
	}

	/**
	 * 导入Excel,并根据导入的Excel构造相应的实体Map集合,
	 * 
	 * <pre>
	 * Map<Integer, List<String>> result = new HashMap<Integer, List<String>>();
	 * </pre>
	 * 
	 * @param request
	 *            包含上传excel文件的请求
	 * @param row
	 *            从哪一行开行读取(从0开始)
	 * @param size
	 *            导入列数
	 * @return 行号到该行单元格内容的映射
	 * @throws FileUploadException
	 * @throws BiffException
	 */
	public Map<Integer, List<String>> importExcelData(HttpServletRequest request,
			int row, int size) throws IOException, FileUploadException,
			BiffException {

		Map<Integer, List<String>> result = new HashMap<Integer, List<String>>();

		// Each uploaded file gives one stream; with none, the method returns null rather than an
		// empty map.
		List<InputStream> inputStreams = FileUtils.importFile(request);

		if (inputStreams.size() == 0) {
			return null;
		}
		
		int num = 0;
		for (InputStream inputStream : inputStreams) {
	
			final Workbook wb = Workbook.getWorkbook(inputStream);
			if (wb == null) {
				return null;
			}
	
			final Sheet[] sheet = wb.getSheets();
			// A workbook with no sheets ends the whole import with null and drops the rows already
			// read from earlier files.
			if (sheet == null || sheet.length == 0) {
				return null;
			}
	
			// 所有工作表
			for (int i = 0; i < sheet.length; i++) {
				final int rowNum = sheet[i].getRows();
				if (rowNum == 0) {
					continue;
				}
				// Rows before row are skipped in every sheet, so row 1 skips a header row. With
				// size 3, a row holding a, b, c, d keeps a, b, c, and a row of two cells is
				// dropped.
				for (int j = row; j < rowNum; j++) {
					Cell[] cells = sheet[i].getRow(j);
					if (cells == null || cells.length == 0) {
						continue;
					}
					if (cells.length < size) {
						continue;
					}
					// 指定列数
					List<String> lists = new ArrayList<String>();
					for (int k = 0; k < cells.length && k < size; k++) {
						lists.add(cells[k].getContents());
					}
					// Keys run 0, 1, 2 and so on across all sheets and files; importExcel relies
					// on this when it reads the keys in order.
					result.put(num, lists);
					num++;
				}
			}
		}
		return result;
	}

	/**
	 * 导入并转换为JavaBean
	 * @param request 包含上传excel文件的请求
	 * @param source javaBean类型
	 * @param propertys javaBean属性名集合
	 * @param row 从第几行开始读取数据(行数从0开始)
	 * @return 转换后的对象集合
	 */
	public <E> List<E> importExcel(HttpServletRequest request, Class<E> source, String[] propertys,
			int row) {

		Map<Integer, List<String>> temporary = null;
		try {
			// Each row carries propertys.length cells, and cell k goes to propertys[k]; any read
			// failure, including a null propertys, returns null.
			temporary = importExcelData(request, row, propertys.length);
		} catch (Exception e) {
			return null;
		}
		if (temporary == null || temporary.size() == 0) {
			return null;
		}
		List<E> result = new ArrayList<E>();

		for (int i = 0; i < temporary.size(); i++) {
			List<String> lists = temporary.get(i);
			E target = null;
			try {
				// E needs an accessible no-argument constructor; a failure on any row discards
				// every row and returns null.
				target = source.newInstance();
			} catch (Exception e) {
				return null;
			}
			for (int k = 0; k < lists.size(); k++) {
				try {
					// 获取对应field的处理方法,把String类型的属性值转换为对应对象类型的属性值
					setWriteMethodValue(target, propertys[k], lists.get(k));
				} catch (Exception e) {
					// A single cell that cannot be converted also discards the whole import.
					return null;
				}
			}
			result.add(target);
		}

		return result;
	}

	/**
	 * 导出Excel模板
	 * 
	 * @param response
	 * @param headers
	 * @param fileName
	 * @return
	 */
	public String exportExcelTemplate(HttpServletRequest request, HttpServletResponse response,
			List<Object[]> datas, String[] headers,String fileName) {
		String message = null;
		// Headers are required; datas may be null or empty, which gives a template with only the
		// header row.
		if (headers == null || headers.length == 0) {
			message = "结果集不能为空";
			return message;
		}
		WritableWorkbook workbook = null;
		try {
			workbook = Workbook.createWorkbook(FileUtils.exportFile(request, response, fileName + ".xls"));
			WritableSheet sheet = workbook.createSheet("Sheet1", 0);
			int col = 0;// col列数
			int row = 0;// row行数
			
			//创建"yyyy-MM-dd"格式
			WritableCellFormat wcfDatetimeFormat = new WritableCellFormat(new DateFormat("yyyy-MM-dd"));

			for (String title : headers) {
				Label label = new Label(col++, row, title);
				sheet.addCell(label);
			}

			if (datas != null && !datas.isEmpty()) {
				for (Object[] data : datas) {
					// Rows whose length differs from headers are skipped without using up a row
					// number.
					if(data.length != headers.length){
						continue;
					}
					col = 0;
					row++;	
					for (Object field : data) { 
						// Dates here always use yyyy-MM-dd regardless of datetimeFormat; null
						// fields become the text null.
						if(field instanceof Date){
							DateTime dateTime = new DateTime(col++, row,(Date) field,wcfDatetimeFormat);
							sheet.addCell(dateTime);
						}else{
							Label label = new Label(col++, row, String.valueOf(field));
							sheet.addCell(label);
						}
					}
				}
			}

			workbook.write();
			message = "数据导出成功";
		} catch (IOException e) {
			message = "数据导出失败IOException：" + e;
		} catch (RowsExceededException e) {
			message = "数据导出失败RowsExceededException:" + e;
		} catch (WriteException e) {
			message = "数据导出失败WriteException:" + e;
		} finally {
			try {
				if (workbook != null) {
					workbook.close();
					workbook = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (WriteException e) {
				e.printStackTrace();
			}
		}
		return message;
	}
}
