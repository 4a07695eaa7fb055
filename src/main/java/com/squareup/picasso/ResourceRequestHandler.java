/*
 * Picasso request handler for Android resources: it accepts a request with a non-zero resource id
 * or an android.resource URI, resolves the Resources and id through Utils, decodes the bitmap and
 * reports it as loaded from disk. When the options call for subsampling, a bounds-only decode runs
 * first so the sample size is set before the full decode.
 */
package com.squareup.picasso;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

class ResourceRequestHandler extends RequestHandler {
  private final Context context;

  ResourceRequestHandler(Context context) {
    this.context = context;
  }

  @Override public boolean canHandleRequest(Request data) {
    if (data.resourceId != 0) {
      return true;
    }
    // With resourceId 0, the decision rests on the URI scheme alone.
    return "android.resource".equals(data.uri.getScheme());
  }

  @Override public RequestHandler.Result load(Request data, int networkPolicy) throws IOException {
    Resources res = Utils.getResources(context, data);
    int id = Utils.getResourceId(res, data);
    return new RequestHandler.Result(decodeResourceBitmap(res, id, data), Picasso.LoadedFrom.DISK);
  }

  private static Bitmap decodeResourceBitmap(Resources res, int id, Request data) {
    BitmapFactory.Options options = RequestHandler.createBitmapOptions(data);

    // Bounds-only pass to work out the sample size before the real decode
    if (RequestHandler.requiresInSampleSize(options)) {
      BitmapFactory.decodeResource(res, id, options);
      RequestHandler.calculateInSampleSize(data.targetWidth, data.targetHeight, options, data);
    }

    // This decode reuses the same options object, now carrying any sample size worked out above.
    return BitmapFactory.decodeResource(res, id, options);
  }
}
