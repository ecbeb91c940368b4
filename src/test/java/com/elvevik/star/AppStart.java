package com.elvevik.star;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.elvevik.fenvolin.cache.CacheFactory;
import com.elvevik.fenvolin.cache.CacheUtil;
import com.elvevik.fenvolin.model.ProductInfo;
import com.elvevik.fenvolin.util.AppUtil;
import com.elvevik.fenvolin.view.StaggeredGridView;
import com.elvevik.stub.StubSupport;
import com.fenvolin.star.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The start command (README): the host's part of starting the app. Starts the stand-in server,
 * points Protocol at it, starts the launcher activity as the launcher intent does, waits for the
 * first page, saves a picture of the screen to target/screens/home.png and prints the products.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @SuppressWarnings("unchecked")
    @Test
    public void start() throws Exception {
        StubSupport.server();
        Context context = AppUtil.getAppContext();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        final Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        final StaggeredGridView wall = (StaggeredGridView) activity.findViewById(R.id.photoview);
        StubSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (wall.getVisibility() != View.VISIBLE || HomeTest.gridOf(wall).getAdapter().getCount() == 0) {
                    return false;
                }
                for (int i = 0; i < 4; i++) {
                    String url = ((ProductInfo) HomeTest.gridOf(wall).getItemAtPosition(i)).photoUrl;
                    if (CacheFactory.getCache("picwall").getFromLevel1(CacheUtil.getMD5(url)) == null) {
                        return false;
                    }
                }
                return true;
            }
        });
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/screens/home.png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println(launcher.getSimpleName() + " shows " + HomeTest.gridOf(wall).getAdapter().getCount() + " products:");
        for (int i = 0; i < HomeTest.gridOf(wall).getAdapter().getCount(); i++) {
            ProductInfo product = (ProductInfo) HomeTest.gridOf(wall).getItemAtPosition(i);
            System.out.println("  " + product.productId + "  " + product.getPrice() + "  " + product.description);
        }
        System.out.println("screen saved to " + file.getAbsolutePath());
    }
}
