/*
 * Checks the photo look-alike flow of PhotoActivity. A test taps the camera or album button,
 * answers the started intent with a picture through receiveResult, and waits. On a match,
 * PhotoActivity finishes and starts FaceStarListActivity with the matches in the Serializable
 * extra starList. With no face, no picture or a failed request, it stays open and shows the
 * infoerror view. Album serves the gallery side from the file path in its static path field.
 */
package com.elvevik.star;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvevik.fenvolin.protocol.Protocol;
import com.elvevik.fenvolin.request.GetStarInfoRequest;
import com.elvevik.stub.StubSupport;
import com.fenvolin.star.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Native mode makes Bitmap and Canvas draw real pixels, so face() yields an image with an oval and
 * eyes to detect, and compress() writes a real PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

    /** The gallery app's provider: one picture, stored in a file, or none. */
    public static class Album extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; a test sets it before
         * setupContentProvider, and null gives an empty cursor, the no-picture case.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A single DATA column holding the file path, the value the app reads from the album
            // row; the uri, projection and selection are ignored.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.ImageColumns.DATA});
            if (path != null) {
                cursor.addRow(new Object[] {path});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        /**
         * Writes are not supported: insert returns null, and delete and update report 0 rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        StubSupport.server();
    }

    /** A reddish face: a skin-coloured oval with eyes on a red background. */
    private static Bitmap face() {
        Bitmap bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffc0392b);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(0xffd05a40);
        // On the 120 by 160 bitmap, the oval spans x 30 to 90 and y 30 to 130, centred at (60,
        // 80), with eyes of radius 6 at (48, 70) and (72, 70), mirrored about x 60.
        canvas.drawOval(30, 30, 90, 130, paint);
        paint.setColor(0xff301010);
        canvas.drawCircle(48, 70, 6, paint);
        canvas.drawCircle(72, 70, 6, paint);
        return bitmap;
    }

    /**
     * Opens PhotoActivity, taps the given button, and answers the intent that the tap started with
     * RESULT_OK and result, as the camera or gallery would.
     */
    private static PhotoActivity pick(int button, Intent result) {
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class).setup().visible().get();
        photo.findViewById(button).performClick();
        Intent request = shadowOf(photo).getNextStartedActivity();
        shadowOf(photo).receiveResult(request, Activity.RESULT_OK, result);
        return photo;
    }

    @SuppressWarnings("unchecked")
    private static List<GetStarInfoRequest.StarInfo> starList(final PhotoActivity photo) throws Exception {
        StubSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return photo.isFinishing();
            }
        });
        Intent list = shadowOf(photo).getNextStartedActivity();
        assertEquals(FaceStarListActivity.class.getName(), list.getComponent().getClassName());
        return (List<GetStarInfoRequest.StarInfo>) list.getSerializableExtra("starList");
    }

    @Test
    public void cameraPictureOfAFaceListsTheStarsItLooksLike() throws Exception {
        // On the camera path, the bitmap itself travels in the data extra.
        PhotoActivity photo = pick(R.id.capture, new Intent().putExtra("data", face()));
        List<GetStarInfoRequest.StarInfo> stars = starList(photo);
        // The reply for this face holds three matches, with 林夏 first.
        assertEquals(3, stars.size());
        assertEquals("林夏", stars.get(0).name);

        FaceStarListActivity list = DetailTest.start(FaceStarListActivity.class,
                new Intent().putExtra("starList", (Serializable) stars));
        ListView listView = (ListView) list.findViewById(R.id.listView);
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("林夏", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // Similarity is a fraction shown as a whole percent: 0.874 rounds to 87.
        assertEquals(String.valueOf(Math.round(stars.get(0).similar * 100)),
                ((TextView) row.findViewById(R.id.similarnum)).getText().toString());
        // Tapping the row opens that star's page, which is named by the starName extra.
        row.findViewById(R.id.root).performClick();
        Intent page = shadowOf(list).getNextStartedActivity();
        assertEquals(StarMainPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("林夏", page.getStringExtra("starName"));
    }

    @Test
    public void albumPictureGoesThroughTheSameDetection() throws Exception {
        File file = File.createTempFile("album", ".png");
        FileOutputStream out = new FileOutputStream(file);
        face().compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Album.path = file.getAbsolutePath();
        Robolectric.setupContentProvider(Album.class, "album");
        PhotoActivity photo = pick(R.id.picwall, new Intent().setData(Uri.parse("content://album/1")));
        assertEquals("林夏", starList(photo).get(0).name);
    }

    @Test
    public void flatPictureShowsTheNotFoundView() throws Exception {
        Bitmap flat = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        // One flat colour with no features, so no face can be found.
        flat.eraseColor(0xff2471a3);
        awaitNotFound(pick(R.id.capture, new Intent().putExtra("data", flat)));
    }

    private static void awaitNotFound(final PhotoActivity photo) throws Exception {
        StubSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return photo.findViewById(R.id.infoerror).isShown();
            }
        });
        // Not-found keeps PhotoActivity open instead of moving on to the list.
        assertTrue(!photo.isFinishing());
    }

    @Test
    public void albumChoiceWithoutAPictureShowsTheNotFoundView() throws Exception {
        // Reset explicitly because path is static and may still hold an earlier test's file.
        Album.path = null;
        Robolectric.setupContentProvider(Album.class, "album");
        awaitNotFound(pick(R.id.picwall, new Intent().setData(Uri.parse("content://album/1"))));
    }

    @Test
    public void failedLookAlikeRequestEndsTheScan() throws Exception {
        // The face is found, but the match request is refused; setUp restores STAR_HOST for the
        // next test.
        Protocol.STAR_HOST = StubSupport.downHost();
        PhotoActivity photo = pick(R.id.capture, new Intent().putExtra("data", face()));
        awaitNotFound(photo);
        // The scanning view must be hidden once the error is shown.
        assertFalse(photo.findViewById(R.id.scanparent).isShown());
    }
}
