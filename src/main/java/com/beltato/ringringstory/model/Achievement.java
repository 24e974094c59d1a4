/*
 * Records when a story, identified by its id in book, was finished, and renders a poster bitmap
 * for it into an ImageView. drawToView first tries the JPEG cached in the app files folder, named
 * by the millisecond value of when. Otherwise it makes sure the story's poster.xml and poster.jpg
 * exist locally, downloading both if either is missing, and hands off to RenderImageTask. The task
 * draws from the XML layout or, when no layout is available, a built-in default. It writes the
 * result to that same cache file and sets it on the view only if the view still carries this
 * achievement's tag. jsonRepresentation and the JSONObject constructor write and read the same two
 * keys, when and book.
 */
package com.beltato.ringringstory.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.beltato.ringringstory.App;
import com.beltato.ringringstory.BatchDownloader;
import com.beltato.ringringstory.R;
import com.beltato.ringringstory.ServerReference;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class Achievement {
    /**
     * Its millisecond value both names the cache file and tags the target view, so two
     * achievements with the same time share one cached poster.
     */
    public Date when;
    /**
     * Id of the story, passed to StoryList.storyWithId to locate the poster files.
     */
    private String book = "";

    public Achievement(Date when, String book) {
        this.when = when;
        this.book = book;
    }

    /**
     * A null object gives the current time and an empty book; a missing when key also falls back
     * to the current time, and a missing book key to the empty string.
     */
    public Achievement(JSONObject json) {
        if (json == null) {
            when = new Date();
            return;
        }
        when = new Date(json.optLong("when", System.currentTimeMillis()));
        book = json.optString("book", "");
    }

    /**
     * The same path is built again in RenderImageTask.doInBackground, so both must change together
     * or cached posters will not be found.
     */
    public File imageFile() {
        return new File(App.getAppContext().getFilesDir(), "Achievement/" + when.getTime() + ".jpg");
    }

    /**
     * Only the cached branch sets the bitmap at once; every other branch sets it later from
     * RenderImageTask.onPostExecute.
     */
    public void drawToView(final ImageView imageView) {
        if (imageFile().exists()) {
            Log.d("ASS", "Cached!");
            imageView.setImageBitmap(BitmapFactory.decodeFile(imageFile().getAbsolutePath()));
        } else {
            // onPostExecute compares against this tag, so if the view is rebound to another
            // achievement before rendering ends, the stale poster is not shown.
            imageView.setTag(when.getTime());
            Story story = StoryList.getInstance().storyWithId(book);
            final File xml = new File(story.getStorageFolder(), "poster.xml");
            File jpg = new File(story.getStorageFolder(), "poster.jpg");
            // The layout's file content sources are resolved relative to this same folder, so the
            // XML and the JPEG are fetched together.
            if (xml.exists() && jpg.exists())
                renderImage(imageView, xml);
            else {
                // The two lists are matched by index: each local file is the download target of
                // the remote reference at the same position.
                ArrayList<File> localFiles = new ArrayList<>();
                ArrayList<ServerReference> remoteFiles = new ArrayList<>();
                localFiles.add(xml);
                localFiles.add(jpg);
                remoteFiles.add(story.getStorage().child("poster.xml"));
                remoteFiles.add(story.getStorage().child("poster.jpg"));
                new BatchDownloader().setOnFailureListener(new BatchDownloader.OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Passing null for the layout makes the task fall back to renderDefault.
                        renderImage(imageView, null);
                    }
                }).setOnSuccessListener(new BatchDownloader.OnSuccessListener() {
                    @Override
                    public void onSuccess(List<File> list) {
                        renderImage(imageView, xml);
                    }
                }).downloadFiles(localFiles, remoteFiles);
            }
        }
    }

    /**
     * Static and holding the view only through a WeakReference, so a pending render does not keep
     * the view from being collected; renderImage fills the fields before execute.
     */
    static private class RenderImageTask extends AsyncTask<Void, Void, Bitmap> {
        long tag;
        Date when;
        File xmlFile;
        WeakReference<ImageView> imageView;

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // With the view gone there is nowhere to show the poster, so nothing is rendered and
            // no cache file is written.
            if (imageView == null || imageView.get() == null)
                return null;

            Bitmap output;
            if (xmlFile == null)
                output = renderDefault();
            else
                output = renderFromXML();
            // A null render writes no cache file, so a later drawToView renders again.
            if (output == null)
                return null;

            try {
                File cache = new File(App.getAppContext().getFilesDir(), "Achievement/"
                        + when.getTime() + ".jpg");
                // Creates the Achievement folder on first use; opening the file stream needs it to
                // exist.
                cache.getParentFile().mkdirs();
                try (OutputStream outStream = new BufferedOutputStream(new FileOutputStream(cache))) {
                    output.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
                }
            } catch (Exception e) {
                // A failed cache write is only logged; the bitmap is still returned and shown.
                e.printStackTrace();
            }

            return output;
        }

        /**
         * Walks the layout with a pull parser, keeping the current Paint, content and Rect in
         * locals that later elements change and that the end of each image or text element
         * consumes. Any exception, such as a missing numeric attribute (Integer.parseInt of null)
         * or a missing align or type attribute (a switch on a null string), aborts the whole
         * render.
         */
        Bitmap renderFromXML() {
            String xmlStr = App.readFromFile(xmlFile);

            Context context = imageView.get().getContext();
            Bitmap result = null;
            Bitmap oneImage = null;
            Paint paint = null;
            Rect location = null;
            Canvas canvas = new Canvas();
            Stack<String> tagStack = new Stack<>();

            String text = null;

            Log.d("ASS", "XML = " + xmlFile.getAbsolutePath());
            Log.d("ASS", "XML = " + xmlStr);

            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(xmlStr));
                for (int eventType = parser.getEventType();
                     eventType != XmlPullParser.END_DOCUMENT;
                     eventType = parser.next()) {
                    if (eventType == XmlPullParser.START_TAG) {
                        Log.d("TAG", "Start tag: " + parser.getName());
                        tagStack.push(parser.getName());
                        switch (parser.getName()) {
                            case "poster":
                                // Its w and h set the size of the output bitmap, which becomes the
                                // canvas target for all later drawing.
                                int w = Integer.parseInt(parser.getAttributeValue(null, "w"));
                                int h = Integer.parseInt(parser.getAttributeValue(null, "h"));
                                result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                                canvas.setBitmap(result);
                                break;
                            case "image":
                            case "text":
                                // Each image or text element starts from a fresh Paint, so font,
                                // alignment and color do not carry over from the previous element.
                                paint = new Paint();
                                paint.setFilterBitmap(true);
                                break;
                            case "font":
                                paint.setTypeface(Typeface.create(ResourcesCompat.getFont(context, R.font.century_gothic), Typeface.BOLD));
                                // The size set here is overwritten when the text element ends,
                                // which uses the height of its position instead.
                                float textSize = Integer.parseInt(parser.getAttributeValue(null, "size"));
                                paint.setTextSize(textSize);
                                // Alignment decides which edge or centre of the position rectangle
                                // anchors the text; any other value keeps the Paint default of
                                // left.
                                switch (parser.getAttributeValue(null, "align")) {
                                    case "left":
                                        paint.setTextAlign(Paint.Align.LEFT);
                                        break;
                                    case "center":
                                        paint.setTextAlign(Paint.Align.CENTER);
                                        break;
                                    case "right":
                                        paint.setTextAlign(Paint.Align.RIGHT);
                                        break;
                                }
                                break;
                            case "content":
                                // Each content element holds either an image or a text, never both
                                switch (parser.getAttributeValue(null, "type")) {
                                    case "file":
                                        String oneImagePath = parser.getAttributeValue(null, "src");
                                        // The src path is resolved against the folder holding
                                        // poster.xml, the story's storage folder.
                                        oneImage = BitmapFactory.decodeFile(new File(xmlFile.getParent(), oneImagePath).getAbsolutePath());
                                        text = null;
                                        break;
                                    case "name":
                                        // An empty or missing profile name falls back to the
                                        // default_name string resource.
                                        text = Profile.getInstance().name;
                                        if ( text == null || text.length() == 0 )
                                            text = context.getString(R.string.default_name);
                                        oneImage = null;
                                        break;
                                    case "date":
                                        String format = parser.getAttributeValue(null, "format");
                                        // format is a SimpleDateFormat pattern applied to when in
                                        // the device locale.
                                        text = new SimpleDateFormat(format, Locale.getDefault()).format(when);
                                        oneImage = null;
                                        break;
                                    case "photo":
                                        // Without a saved profile photo decodeFile returns null,
                                        // so the thumbnail resource is used.
                                        oneImage = BitmapFactory.decodeFile(Profile.getInstance().photoPath());
                                        if (oneImage == null)
                                            oneImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail);
                                        text = null;
                                        break;
                                    default:
                                        // An unknown type clears both the image and the text.
                                        oneImage = null;
                                        text = null;
                                        break;
                                }
                                Log.d("ASS", "Text content = " + text);
                                break;
                            case "position": {
                                int x = Integer.parseInt(parser.getAttributeValue(null, "x"));
                                int y = Integer.parseInt(parser.getAttributeValue(null, "y"));
                                // These assign the w and h locals declared in the poster case,
                                // which share the switch block's scope. Example: x 100, y 50, w
                                // 200, h 40 gives Rect(100, 50, 300, 90).
                                w = Integer.parseInt(parser.getAttributeValue(null, "w"));
                                h = Integer.parseInt(parser.getAttributeValue(null, "h"));
                                location = new Rect(x, y, x + w, y + h);
                                break;
                            }
                            case "color":
                                // Color.parseColor accepts forms such as #RRGGBB; anything else
                                // throws and aborts the render.
                                paint.setColor(Color.parseColor(parser.getAttributeValue(null, "color")));
                                break;
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        Log.d("TAG", "End tag: " + parser.getName());
                        switch (parser.getName()) {
                            case "image":
                                // The whole source image is scaled into location, so its aspect
                                // ratio follows the rectangle, not the image.
                                canvas.drawBitmap(oneImage
                                        , new Rect(0,0, oneImage.getWidth(), oneImage.getHeight())
                                        , location, paint);
                                break;
                            case "text":
                                // With the position above and center alignment, x is 200, the
                                // baseline y is 90 and the text size becomes 40, so the text fits
                                // the box height regardless of the font element's size.
                                float x = location.left;
                                if ( paint.getTextAlign() == Paint.Align.CENTER )
                                    x = location.centerX();
                                if ( paint.getTextAlign() == Paint.Align.RIGHT )
                                    x = location.right;
                                float y = location.bottom;
                                paint.setTextSize(location.height());
                                canvas.drawText(text, x, y, paint);
                                break;
                        }
                        tagStack.pop();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = null; // a poster drawn in part is neither shown nor cached
            }

            return result;
        }

        /**
         * Used when no layout could be fetched: composes a 1080 by 1400 image from the profile
         * photo, the poster drawable laid over it, and the date and name centered below.
         */
        Bitmap renderDefault() {
            Context context = imageView.get().getContext();

            Bitmap photo = BitmapFactory.decodeFile(Profile.getInstance().photoPath());
            if (photo == null)
                photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail);
            Bitmap poster = BitmapFactory.decodeResource(context.getResources(), R.drawable.poster);
            Bitmap result = Bitmap.createBitmap(1080, 1400, poster.getConfig());
            Canvas canvas = new Canvas();
            canvas.setBitmap(result);
            Paint paint = new Paint();
            paint.setFilterBitmap(true);

            // Crops the photo to its centered square: an 800 by 600 photo gives length 600 and
            // source Rect(100, 0, 700, 600), scaled into the 345-pixel square at (200, 58).
            int length = Math.min(photo.getWidth(), photo.getHeight());
            canvas.drawBitmap(photo, new Rect((photo.getWidth()-length)/2, (photo.getHeight()-length)/2, (photo.getWidth()+length)/2, (photo.getHeight()+length)/2), new Rect(200, 58, 200 + 345, 58 + 345), paint);
            // Drawn after the photo, so the poster covers it wherever the poster is opaque,
            // stretched to the full result size.
            canvas.drawBitmap(poster, new Rect(0, 0, poster.getWidth(), poster.getHeight()), new Rect(0, 0, result.getWidth(), result.getHeight()), paint);


            String dateText = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(when);

            paint.setColor(Color.BLACK);
            // 45 * 864 / 1080 evaluates to 36; the date is then centered at x 280 (350 * 864 /
            // 1080) on baseline 730.
            paint.setTextSize(45 * 864 / 1080.0f);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.create(ResourcesCompat.getFont(context, R.font.century_gothic), Typeface.BOLD));
            canvas.drawText(dateText, 350 * 864 / 1080.0f, 730 * 1400 / 1400.0f, paint);

            String text = Profile.getInstance().name;
            // This fallback is a fixed string, unlike the default_name resource used by the XML
            // layout.
            if (text == null || text.length() == 0)
                text = "This child";
            // 50 * 864 / 1080 gives 40; the name is centered on the same x as the date, on
            // baseline 820.
            paint.setTextSize(50 * 864 / 1080.0f);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.create(ResourcesCompat.getFont(context, R.font.century_gothic), Typeface.BOLD));
            canvas.drawText(text, 350 * 864 / 1080.0f, 820 * 1400 / 1400.0f, paint);

            return result;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (imageView != null && imageView.get() != null) {
                ImageView image = imageView.get();
                // getTag holds the Long autoboxed from when.getTime() in drawToView, so equals
                // compares values; a mismatch means the view now shows another achievement, and
                // this result is discarded though already cached.
                if (Long.valueOf(tag).equals(image.getTag()))
                    image.setImageBitmap(result);
                else
                    Log.d("ASS", "Wrong image view");
            } else
                Log.d("ASS", "No image view");
        }
    }

    /**
     * Each call starts a new task; the tag copied here must equal the one drawToView set on the
     * view.
     */
    private void renderImage(ImageView imageView, File xmlFile) {
        long tag = when.getTime();

        RenderImageTask task = new RenderImageTask();
        task.when = when;
        task.tag = tag;
        task.xmlFile = xmlFile;
        task.imageView = new WeakReference<>(imageView);
        // An AsyncTask instance can run only once, which is why each render builds a new task.
        task.execute();
    }

    /**
     * A failing put is only logged, and whatever was added so far is still returned as a string.
     */
    public String jsonRepresentation() {
        JSONObject json = new JSONObject();

        try {
            json.put("when", when.getTime());
            json.put("book", book);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json.toString();
    }
}
