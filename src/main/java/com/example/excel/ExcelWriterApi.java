/*
 * Plugin that builds Excel files through jxl in three stages that must run in order.
 * createExcelFile stores fileName and filePath, then, once storage permission is granted, writes
 * an empty workbook whose single sheet is named after the file. The write methods reopen that file
 * on first use, keep the writable copy in writebook and its first sheet in sheet, and add centred,
 * thin-bordered Arial cells. exportExcelFile saves writebook to disk, closes it and the input
 * stream, and clears the cached sheet so the next write reopens the file.
 */
package com.example.excel;

import android.util.Log;

import com.garvalio.fm.core.Permission;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class ExcelWriterApi extends PluginBase {

	@Override
	public String name() {
		return "fm.excel";
	}

	public static final String UTF8_ENCODING = "UTF-8";

	/**
	 * Writable copy shared by both write methods and exportExcelFile; null means the file is
	 * reopened before the next cell is added.
	 */
	WritableWorkbook writebook = null;
	/**
	 * Used only by createExcelFile for the initial empty file; cell writes go through writebook
	 * instead.
	 */
	private WritableWorkbook workbook;// 创建Excel
	private WritableSheet sheet;
	/**
	 * Stream opened on the existing file when writebook is built; it is closed only in
	 * exportExcelFile.
	 */
	InputStream in = null;
	private String fileName;// 创建的Excel名称(例test.xsl)
	private String filePath = "/storage/emulated/0/Record/";// 有路径可自定义，在SDCARD下则需要加上之前获取的路径
	private WritableFont arialfont;
	private WritableCellFormat arialformat;

	/**
	 * 创建Excel
	 */
	private void createExcelFile(PluginRequest rq) {
		Log.e("TAG", "createExcelFile-----------------" + rq.toString());
		fileName = rq.getString("fileName", "");
		// Both values stay in fields, and later calls build the path as filePath + fileName, so
		// filePath needs its trailing separator: "/a/" plus "t.xls" gives "/a/t.xls".
		filePath = rq.getString("filePath", "/storage/emulated/0/Record/");

		// The file is made only once the storage permission is granted.
		this.requestPermissions(Permission.STORAGE, 17,
				new Permission.PermissionReceiver() {
					@Override
					public void onRequestPermissionsResult(boolean granted) {
						if (!granted) {
							// "权限被拒绝"
							Log.e("TAG", "permission denied");
							onResult("permissionDenied", "permission denied");
							return;
						}
						try {
							// 连接excel
							File dir = new File(filePath);// 新建文件夹对象
							// Missing ancestors are created first, then the folder itself.
							if (!dir.getParentFile().exists()) {// 判断文件夹是否存在
								makeDir(dir.getParentFile());// 调用makedir生成文件夹
							}
							dir.mkdir();
							File file = new File(filePath + fileName);
							// 判断文件是否存在
							if (!file.exists()) {
								file.createNewFile();// 文件不存在则在文件夹下新建
							}
							// 创建
							workbook = Workbook.createWorkbook(file);
							// 1：Sheet名称，2：位置index（0在最前）
							workbook.createSheet(fileName, 0);
							// Writing at once leaves a valid workbook on disk, which the write
							// methods later read back with Workbook.getWorkbook.
							workbook.write();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// Closing in finally releases the file whether or not the write
							// succeeded; failures are only logged and no result is sent on
							// success.
							if (workbook != null) {
								try {
									workbook.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				});
	}

	/**
	 * 往工作表中写字符串
	 * 
	 * @param String
	 *            dataString 要写的数据
	 * @param int col_num 列 （根据配置转换后的列号）
	 * @param int row_num 行 （根据配置转换后的行号）
	 * @param int font_size 字体大小
	 * @param bool
	 *            bold 是否加粗
	 */
	private void worksheet_write_string(PluginRequest rq) {
		Log.e("TAG", "worksheet_write_string-----------------" + rq.toString());
		String dataString = rq.getString("dataString", "");
		int col_num = rq.getInt("col_num", 0);
		int row_num = rq.getInt("row_num", 0);
		// Missing keys fall back to cell A1 (column 0, row 0), font size 12, not bold.
		int font_size = rq.getInt("font_size", 12);
		boolean bold = rq.getBoolean("bold", false);

		try {
			// 如果已经获得sheet对象，则直接开启添加，避免重复获得对象消耗资源
			if (sheet == null || writebook == null) {
				// 处理编码
				WorkbookSettings wbs = new WorkbookSettings();
				wbs.setEncoding(UTF8_ENCODING);
				in = new FileInputStream(new File(filePath + fileName));

				// 获得工作簿
				Workbook rwb = Workbook.getWorkbook(in);
				// 创建工作簿
				WritableWorkbook wwb = Workbook.createWorkbook(new File(
						filePath + fileName), rwb);
				// 只获得sheet对象，不获得cell对象，因为添加cell需要操作字体样式
				sheet = wwb.getSheet(0);
				writebook = wwb;
			}

			// 设置字体样式
			arialfont = new WritableFont(WritableFont.ARIAL, font_size, bold ? WritableFont.BOLD
					: WritableFont.NO_BOLD, false, UnderlineStyle.NO_UNDERLINE, Colour.BLACK);// 设置字体
			arialformat = new WritableCellFormat(arialfont);
			arialformat.setAlignment(Alignment.CENTRE); // 设置对齐方式
			arialformat.setVerticalAlignment(VerticalAlignment.CENTRE);
			arialformat.setBorder(Border.ALL, BorderLineStyle.THIN);
			// 2：列位置，3：行位置，4：数据
			Label label = new Label(col_num, row_num, dataString, arialformat);
			// jxl columns and rows are zero-based, so col_num 2 and row_num 0 address cell C1.
			sheet.addCell(label);// 画单元格
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 往工作表中写字符串并按起始单元格到结束单元格合并
	 * 
	 * @param String
	 *            dataString 要写的数据
	 * @param int start_col 开始列 （根据配置转换后的列号）
	 * @param int start_row 开始行 （根据配置转换后的行号）
	 * @param int end_col 结束列 （根据配置转换后的列号）
	 * @param int end_row 结束行 （根据配置转换后的行号）
	 * @param int font_size 字体大小
	 * @param bool
	 *            bold 是否加粗
	 */
	private void worksheet_Writemerge(PluginRequest rq) {
		Log.e("TAG", "worksheet_Writemerge-----------------" + rq.toString());
		String dataString = rq.getString("dataString", "");
		int start_col = rq.getInt("start_col", 0);
		int start_row = rq.getInt("start_row", 0);
		int font_size = rq.getInt("font_size", 12);
		boolean bold = rq.getBoolean("bold", false);

		try {
			// 如果已经获得sheet对象，则直接开启添加，避免重复获得对象消耗资源
			if (sheet == null || writebook == null) {
				// 处理编码
				WorkbookSettings wbs = new WorkbookSettings();
				wbs.setEncoding(UTF8_ENCODING);
				in = new FileInputStream(new File(filePath + fileName));

				// 获得工作簿
				Workbook rwb = Workbook.getWorkbook(in);
				// 创建工作簿
				WritableWorkbook wwb = Workbook.createWorkbook(new File(
						filePath + fileName), rwb);
				// 只获得sheet对象，不获得cell对象，因为添加cell需要操作字体样式
				sheet = wwb.getSheet(0);
				writebook = wwb;
			}

			// 设置字体样式
			arialfont = new WritableFont(WritableFont.ARIAL, font_size, bold ? WritableFont.BOLD
					: WritableFont.NO_BOLD, false, UnderlineStyle.NO_UNDERLINE, Colour.BLACK);// 设置字体
			arialformat = new WritableCellFormat(arialfont);
			arialformat.setAlignment(Alignment.CENTRE); // 设置对齐方式
			arialformat.setVerticalAlignment(VerticalAlignment.CENTRE);
			arialformat.setBorder(Border.ALL, BorderLineStyle.THIN);
			// 2：列位置，3：行位置，4：数据
			Label label = new Label(start_col, start_row, dataString,
					arialformat);
			sheet.addCell(label);// 画单元格

			// Merging needs both end keys; with either missing only the start cell is written. For
			// start 0,0 with end_col 3 and end_row 1, the block A1:D2 is merged and shows the
			// start cell's text.
			if (rq.has("end_row") && rq.has("end_col")) {
				int end_row = rq.getInt("end_row", 0);
				int end_col = rq.getInt("end_col", 0);
				sheet.mergeCells(start_col, start_row, end_col, end_row);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 导出到手机文件夹
	 */
	private void exportExcelFile() {
		try {
			// Only this call saves the cells added since the file was reopened; until then they
			// exist only in memory.
			writebook.write(); // 写入Excel	
			Log.e("TAG","导出到手机存储中文件夹Record成功");	
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing in finally releases writebook and the input stream even when writing fails.
			if (writebook != null) {
				try {
					writebook.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		// Clearing both makes the next write call reopen the file from disk, picking up what was
		// just saved.
		sheet = null;
		writebook = null;
	}

	// 递归创建目录
	public void makeDir(File dir) {
		// Recurses up to the first existing ancestor, then creates each folder on the way back
		// down.
		if (!dir.getParentFile().exists()) {
			makeDir(dir.getParentFile());
		}
		dir.mkdir();
	}

}
