package com.elvevik.fenvolin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvevik.fenvolin.log.ILogger;
import com.elvevik.fenvolin.log.LoggerFactory;
import com.fenvolin.star.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Test
    public void layoutInflatedByItsIdHoldsItsViewsUnderTheirIds() {
        View row = LayoutInflater.from(AppUtil.getAppContext()).inflate(R.layout.mlg_similar_item, null);
        assertTrue(row.findViewById(R.id.snapIV) instanceof ImageView);
        assertTrue(row.findViewById(R.id.baby_similar_price_compare_right) instanceof TextView);
        assertEquals("com.fenvolin.star", AppUtil.getAppContext().getPackageName());
    }

    @Test
    public void pricesAreBareNumbersWithTwoDecimalsAtMost() {
        assertEquals("12.5", PriceUtil.getPriceString("12.50"));
        assertEquals("10", PriceUtil.getPriceString(10f));
        assertEquals("3.33", PriceUtil.getPriceString("3.333"));
        assertEquals("", PriceUtil.getPriceString(""));
        assertEquals("面议", PriceUtil.getPriceString("面议"));
        assertEquals("0.1", PriceUtil.getPriceDeltaString(0.3f, 0.2f));
    }

    @Test
    public void fileLoggerWritesItsFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LoggerFactory.loggable = true;
        LoggerFactory.setLogType(LoggerFactory.LOGTYPE_FILE);
        ILogger logger = LoggerFactory.getLogger("core-test");
        logger.e("written to the log file");
        LoggerFactory.destroy();
        File dir = new File(FileUtil.getSdcardRoot(), FileUtil.LOG_PATH);
        for (int i = 0; i < 50 && (dir.list() == null || dir.list().length == 0); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        String log = new String(Files.readAllBytes(files[0].toPath()));
        assertTrue(log.contains("[core-test]written to the log file"));
        assertEquals("written once", log.indexOf("[core-test]"), log.lastIndexOf("[core-test]"));
        LoggerFactory.setLogType(LoggerFactory.LOGTYPE_CONSOLE);
        LoggerFactory.loggable = false;
    }
}
