/*
 * Loads PNG images from the "pic/" assets folder, caches them, and keeps the dialog geometry used
 * to centre a volume image. loadBitmap first checks the soft references in bitmapRefs; on a miss
 * it decodes, then records a soft reference and, for the first decode of each name, a strong entry
 * in bitmapCache. loadDrawable always decodes and fills drawableCache once per name. Both decode
 * through decodeStream, which marks assets as default density so that BitmapFactory scales them to
 * the screen. setDialogSize and calculateSize must run before setButtonHeight, which derives
 * volumeLeft and volumeTop from their values.
 */
package com.quararex.asr.recoginition.function;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quararex.asr.recoginition.SdkState;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Load image from asset folder; Load picture from file and cache the picture
 * 
 * 
 */
public class ImageParser {

	private static ImageParser instance = null;
	private static String picDirs[] = { "pic1/", "pic2/", "pic3/" };
	private static String mDirectoryName = "pic/";

	public static float volumeLeft;
	public static float volumeTop;

	private static int dialogHeight;
	private static int dialogWidth;

	private static int bitmapHeight;
	private static int bitmapWidth;

	public static HashMap<String, SoftReference<Bitmap>> bitmapRefs = null;
	private static ReferenceQueue<Bitmap> referenceQueue;

	public static HashMap<String, Drawable> drawableCache = new HashMap<String, Drawable>();
	public static HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

	private final String logTag = ImageParser.class.getName();

	/**
	 * The context is not kept; the constructor only creates the static soft-reference map and
	 * queue that loadBitmap relies on.
	 */
	private ImageParser(Context context) {
		bitmapRefs = new HashMap<String, SoftReference<Bitmap>>();
		referenceQueue = new ReferenceQueue<Bitmap>();

	}

	public static View inflateLayout(Context context, String layoutName,
			ViewGroup viewGroup) throws IOException {

		// openXmlResourceParser reads the compiled XML stored in the package at this path; a
		// missing file throws IOException to the caller.
		String layoutPath = "assets/layout/" + layoutName + ".xml";
		XmlResourceParser xr = context.getAssets()
				.openXmlResourceParser(layoutPath);

		LayoutInflater inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a null root returns the layout's root view unattached and without parent
		// layout params; the viewGroup argument is not used.
		final View view = inflator.inflate(xr, null);

		return view;
	}

	public static ImageParser getInstance(Context context) {

		synchronized (ImageParser.class) {
			// Only the first call constructs the instance, so the context passed on later calls
			// has no effect.
			if (instance == null) {
				instance = new ImageParser(context);
			}
		}

		return instance;

	}

	public static void setButtonHeight(int height) {
		// Centres the bitmap in the dialog, then lifts it by the button height; the subtraction
		// and halving are integer operations done before conversion to float. Example: a 400x300
		// dialog, a 101x80 bitmap and height 20 give left (400-101)/2 = 149 and top (300-80)/2-20
		// = 90.
		volumeLeft = (dialogWidth - bitmapWidth) / 2;
		volumeTop = (dialogHeight - bitmapHeight) / 2 - height;

		if (SdkState.enabled == true) {
			Log.i("", "mLeft = " + volumeLeft + " ,mTop= " + volumeTop
					+ " ,button_height = " + height);
		}
	}

	public static void setDialogSize(int width, int height) {
		dialogHeight = height;
		dialogWidth = width;

		if (SdkState.enabled == true) {
			Log.i("", "Dialog width = " + width + " ,Dialog height= " + height);
		}
	}

	public static void calculateSize(int width, int height) {
		bitmapWidth = width;
		bitmapHeight = height;

		if (SdkState.enabled == true) {
			Log.i("", "bitmap width = " + width + " ,bitmap height= " + height);
		}
	}

	public static void applyTitleStyle(TextView txtStatTime) {

	}


	public final Drawable loadDrawable(Context context, String imageName) {
		Drawable drawable = null;
		InputStream in = null;
		TypedValue value = new TypedValue();
		Rect rect = new Rect();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Marking the source as default density makes decodeStream set inDensity to
		// DisplayMetrics.DENSITY_DEFAULT, so the decoded bitmap is scaled to the device density.
		value.density = DisplayMetrics.DENSITY_DEFAULT;
		String fullPathName = mDirectoryName + imageName + ".png";
		AssetManager assets = context.getAssets();
		try {
			in = assets.open(fullPathName);
			Resources res = context.getResources();
			if (in == null) {
			} else {
				Bitmap bm = decodeStream(res, in, rect, options, value);
				if (bm != null) {
					drawable = new BitmapDrawable(res, bm);
					// Only the first drawable per name is cached; later calls still decode and
					// return a new drawable, and the cached one is left unchanged.
					if(drawableCache.get(imageName) == null){
						drawableCache.put(imageName, drawable);
					}
				}
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return drawable;
	}

	public final Bitmap loadBitmap(Context context, String imageName) {
		Bitmap bitmap = null;
		InputStream in = null;

		// A soft reference may have been cleared by the collector; ref.get() then yields null and
		// the image is decoded again below.
		if (bitmapRefs.containsKey(imageName)) {
			SoftReference<Bitmap> ref = bitmapRefs.get(imageName);
			if (ref != null) {
				bitmap = (Bitmap) ref.get();
			}

			if (SdkState.enabled == true) {
				Log.i("", "bmpCache = " + bitmapCache.get(imageName));
				Log.i("", "fileName = " + imageName);
				Log.i("", "ref = " + ref);
				Log.i("", "image = " + bitmap);
			}

		}
		TypedValue value = new TypedValue();
		BitmapFactory.Options options = new BitmapFactory.Options();
		value.density = DisplayMetrics.DENSITY_DEFAULT;

		String fullPathName = mDirectoryName + imageName + ".png";

		AssetManager assets = context.getAssets();
		try {
			if (bitmap != null) {
				return bitmap;
			} else {
				in = assets.open(fullPathName);

				Resources res = context.getResources();
				if (in == null) {

				} else {
					Rect rect = new Rect();
					bitmap = decodeStream(res, in, rect, options, value);
				}

				// bitmapCache keeps a strong reference to the first bitmap decoded for each name,
				// so that bitmap stays reachable whatever happens to its soft reference.
				if (bitmapCache.get(imageName) == null) {
					bitmapCache.put(imageName, bitmap);
				}

				// The new soft reference replaces any cleared one for this name.
				SoftReference<Bitmap> ref = new SoftReference<Bitmap>(bitmap,
						referenceQueue);
				bitmapRefs.put(imageName, ref);
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	private Bitmap decodeStream(Resources res, InputStream in, Rect outpadding,
			BitmapFactory.Options opts, TypedValue value) {
		Bitmap bm = null;
		if (in == null) {
			return null;
		}
		if (opts == null) {
			opts = new BitmapFactory.Options();
		}

		// Densities are filled in only when the caller left them unset (0). Example: a 100x100
		// asset with inDensity 160 on a 320 dpi screen decodes to 200x200, because BitmapFactory
		// scales by target density over source density.
		if (opts.inDensity == 0 && value != null) {
			final int density = value.density;
			if (density == TypedValue.DENSITY_DEFAULT) {
				opts.inDensity = DisplayMetrics.DENSITY_DEFAULT;
			} else if (density != TypedValue.DENSITY_NONE) {
				opts.inDensity = density;
			}
		}

		if (opts.inTargetDensity == 0 && res != null) {
			opts.inTargetDensity = res.getDisplayMetrics().densityDpi;
		}

		bm = BitmapFactory.decodeStream(in, outpadding, opts);
		return bm;

	}

}
