/*
 * Loads remote images with Picasso into image views, swipeable views and map marker icons through
 * one shared instance reached by getInstance. loadUrlIntoTarget first turns a pipe-separated
 * descriptor into a URL, using UrlFormatter except for the URL form. Marker loads keep their
 * Picasso targets in markerTargets until a success or failure callback removes them. AppException
 * is caught and dropped in most methods.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import com.quaridor.ccmd.ui.SwipeableView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import app.error2.UrlFormatter;

// Loads image into View
public class ImageLoader {
    /**
     * Set by setContext to the application context, which lives as long as the process rather than
     * a single screen.
     */
    private Context context;
    // Picasso holds targets weakly, so marker targets are kept here until they are done.
    private final List<Target> markerTargets = new ArrayList<>();

    public static ImageLoader getInstance() {
        return SingletonHolder.INSTANCE;
    }


    public void loadImage(String imageLink, ImageView imageView) {
        try {
            Picasso.get().load(imageLink).into(imageView);
        } catch (AppException ex) {
        }
    }

    public void setContext(Context context) {
        try {
            this.context = context.getApplicationContext();

        } catch (AppException ex) {
        }
    }

    public void loadUrlIntoTarget(String url, final SwipeableView view) {

        // Descriptors take the forms id|endpoint or code|subcode|endpoint; any other part count
        // leaves id and endPoint empty and falls to the default branch.
        String[] parts = url.split("\\|");
        // code stays "default" for two-part input, so "CDN|/a.png" formats with the prefix "CDN |
        // default".
        String code = "default";
        String id = "";
        String endPoint = "";

        if (parts.length == 2) {
            id = parts[0].trim().toUpperCase();
            endPoint = parts[1];
        }

        if (parts.length == 3) {
            // For three parts the first part, upper-cased, becomes id and the second becomes code:
            // "cdn|abc|/a.png" gives id CDN, code abc, endPoint /a.png.
            code = parts[0].trim();
            id = code.toUpperCase();
            endPoint = parts[2].trim();
            code = parts[1].trim();
        }

        switch (id) {

            case "CDN":
                StringBuilder sb = new StringBuilder();

                sb.append(id);
                sb.append(" | ");
                sb.append(code);
                // UrlFormatter receives the prefix as "CDN | abc", with spaces around the pipe,
                // plus the endpoint.
                url = UrlFormatter.format(sb.toString(), endPoint);

                break;
            case "URL":
                url = parts[1];

                break;
            default:
                // The default case formats the endpoint with an empty prefix; for input with no
                // pipe, endPoint is still empty here.
                url = UrlFormatter.format("", endPoint);

                break;
        }
        // An empty result skips the Picasso request.
        if (!TextUtils.isEmpty(url)) {

            Picasso.get().load(url).into(view);


        }

    }

    public void loadMarkerIcon(String markerIconUrl, final Marker marker) {
        if (TextUtils.isEmpty(markerIconUrl)) return;

        try {
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                    // Removing the target on each outcome drops its strong reference, so the list
                    // does not keep finished loads.
                    markerTargets.remove(this);

                    try {
                        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);

                        marker.setIcon(icon);
                    } catch (AppException er) {
                    }
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    markerTargets.remove(this);
                }
            };
            // Added before the load starts so the target is held for the whole request.
            markerTargets.add(target);
            Picasso.get().load(markerIconUrl).into(target);
        } catch (
                AppException er) {
        }

    }

    /**
     * The JVM initialises this holder on the first getInstance call, giving lazy, once-only
     * creation; if the constructor throws AppException, INSTANCE stays null.
     */
    private static class SingletonHolder {
        public static final ImageLoader INSTANCE;

        static {
            ImageLoader instance = null;
            try {
                instance = new ImageLoader();
            } catch (AppException er) {
            }
            INSTANCE = instance;
        }
    }

    /**
     * Private so the holder's INSTANCE is the only way to obtain an ImageLoader.
     */
    private ImageLoader() {

    }

}
