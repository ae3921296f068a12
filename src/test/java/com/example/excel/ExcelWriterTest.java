/*
 * Runs the "fm.excel" plugin through the HostTest harness, using grant, start, call and idle, and
 * reads the written file back with jxl. The checks cover cell text, font size and weight, and
 * merged ranges. One test checks that creating a file waits for the storage permission answer and
 * reports a denial before the file is created after a grant.
 */
package com.example.excel;

import static org.junit.Assert.*;

import android.content.pm.PackageManager;

import com.garvalio.fm.core.Model;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.example.HostTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import jxl.Range;
import jxl.Sheet;
import jxl.Workbook;
import jxl.format.BoldStyle;
import jxl.format.Font;

public class ExcelWriterTest extends HostTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes a bold 16-point title at column 1, row 0, and then the given merge call, into day.xls
     * under the temporary records/ directory. It returns the workbook's only sheet.
     */
    private Sheet write(String merge) throws Exception {
        String path = folder.getRoot() + "/records/";
        grant(Permission.STORAGE);
        start();
        call("fm.excel", "createExcelFile", "{fileName: 'day.xls', filePath: '" + path + "'}");
        call("fm.excel", "worksheet_write_string", "{dataString: Title, col_num: 1, row_num: 0, font_size: 16, bold: true}");
        call("fm.excel", "worksheet_Writemerge", merge);
        call("fm.excel", "exportExcelFile", "{}");
        Workbook workbook = Workbook.getWorkbook(new File(path + "day.xls"));
        assertEquals(1, workbook.getNumberOfSheets());
        // The sheet is looked up by the file name.
        return workbook.getSheet("day.xls");
    }

    @Test
    public void writesCellsAndMergesARange() throws Exception {
        // Merges columns 0 to 3 and rows 2 to 4, with the text in the top-left cell (0, 2).
        Sheet sheet = write("{dataString: Total, start_col: 0, start_row: 2, end_col: 3, end_row: 4, font_size: 10}");
        assertEquals("Title", sheet.getCell(1, 0).getContents());
        Font title = sheet.getCell(1, 0).getCellFormat().getFont();
        assertEquals(16, title.getPointSize());
        assertEquals(BoldStyle.BOLD.getValue(), title.getBoldWeight());
        assertEquals("Total", sheet.getCell(0, 2).getContents());
        Font total = sheet.getCell(0, 2).getCellFormat().getFont();
        assertEquals(10, total.getPointSize());
        assertEquals(BoldStyle.NORMAL.getValue(), total.getBoldWeight());
        Range[] merged = sheet.getMergedCells();
        assertEquals(1, merged.length);
        assertEquals(3, merged[0].getBottomRight().getColumn());
        assertEquals(4, merged[0].getBottomRight().getRow());
    }

    @Test
    public void createWaitsForTheStorageAnswer() throws Exception {
        File file = new File(folder.getRoot(), "late.xls");
        start();
        // Answers with a denial first, then a grant. Before each answer, the file must not exist
        // yet.
        for (int answer : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            call("fm.excel", "createExcelFile", "{fileName: 'late.xls', filePath: '" + folder.getRoot() + "/'}");
            assertFalse(file.exists());
            host.getFragmentManager().findFragmentByTag(Model.LifeFragment.TAG)
                    .onRequestPermissionsResult(17, Permission.STORAGE, new int[]{answer, answer});
            idle();
        }
        assertTrue(file.exists());
        // Only the denial produced a result broadcast, in the form name, key, value.
        assertEquals("[fm.excel permissionDenied permission denied]", host.results.toString());
    }

    @Test
    public void mergesNothingWithoutBothEnds() throws Exception {
        // Without end_row, the text is still written but no range is merged.
        Sheet sheet = write("{dataString: Total, start_col: 0, start_row: 2, end_col: 3}");
        assertEquals("Total", sheet.getCell(0, 2).getContents());
        assertEquals(0, sheet.getMergedCells().length);
    }
}
