/*
 * Loads an Android resource image as a bitmap for a request that names a resource id or uses the
 * android.resource scheme. load resolves the Resources and id through ResourceUtils, decodes them
 * and tags the result as loaded from disk.
 */
package app.resource;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;

class ResourceRequestHandler extends RequestHandler {
  private final Context context;

  ResourceRequestHandler(Context context) {
    this.context = context;
  }

  @Override public boolean canHandleRequest(Request data) {
    // A nonzero resourceId is enough; otherwise the uri's scheme must equal the android.resource
    // scheme.
    return (data.resourceId != 0) || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(data.uri.getScheme());
  }

  @Override public Result load(Request request, int networkPolicy) throws FileNotFoundException {
    Resources res = ResourceUtils.getResources(context, request);
    int id = ResourceUtils.getResourceId(res, request);
    Bitmap bitmap = decodeBitmap(res, id, request);
    return new Result(bitmap, ImageLoader.LoadedFrom.DISK);
  }

  private static Bitmap decodeBitmap(Resources res, int resId, Request request) {
    BitmapFactory.Options options = createBitmapOptions(request);

    // The resource is decoded once with these options before calculateInSampleSize receives them.
    // It is then decoded again with the same options object, so any change made to it applies to
    // the returned bitmap.
    if (requiresInSampleSize(options)) {
      BitmapFactory.decodeResource(res, resId, options);
      calculateInSampleSize(request.targetWidth, request.targetHeight, options, request);
    }

    return BitmapFactory.decodeResource(res, resId, options);
  }
}
