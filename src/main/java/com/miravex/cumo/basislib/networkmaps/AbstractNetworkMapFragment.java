/*
 * Shows a network map image from a file in a zoomable ImageViewTouch. onViewCreated reads
 * "MAP_PATH" and "DESCRIPTION" from the arguments, binds the image, title and back views, sets
 * maxSize and then calls loadMap. loadMap decodes the file, optionally rescales it to maxSize and
 * displays it with an initial matrix built from matrixValues and the screen size.
 * onConfigurationChanged rebuilds that matrix for the new screen size and shows the kept bitmap
 * again. Load failures are reported through alert dialogs.
 */
package com.miravex.cumo.basislib.networkmaps;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.opengl.GLES11;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.res.StringIdResources;
import app.res.ViewIdResources;
import app.navigation.DialogHelper;
import app.navigation.FragmentEvent;
import app.device.AppLanguage;

import com.miravex.cumo.basislib.fragments.BasisFragment;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.IntBuffer;

public class AbstractNetworkMapFragment
  extends BasisFragment
{
  /**
   * Nine row-major values for Matrix.setValues: a scale of 2 on both axes, a translation at
   * indices 2 and 5 that is overwritten from the screen size before each use, and 0.75 as the last
   * perspective entry.
   */
  public float[] matrixValues = { 2.0F, 0.0F, -450.0F, 0.0F, 2.0F, -450.0F, 0.0F, 0.0F, 0.75F };
  public Bitmap bitmap;
  /**
   * Target side length in pixels for rescaling in loadMap; 0 or below leaves the decoded bitmap at
   * its own size.
   */
  public int maxSize;
  public ImageViewTouch imageView;
  public TextView fileInfoView;
  public View backButton;

  /**
   * Returns false when decoding yields no bitmap and throws FileNotFoundException when the path
   * does not exist. On success the bitmap is stored in the bitmap field and shown in imageView, so
   * imageView must already be bound.
   */
  public final boolean loadMap(String filePath)
    throws FileNotFoundException, IOException
  {
    File file = new File(filePath);
    if (!file.exists())
      throw new FileNotFoundException(filePath);

    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inDither = false;
    options.inPurgeable = true;

    options.inInputShareable = true;
    options.inTempStorage = new byte[32768];
    FileInputStream stream = new FileInputStream(file);
    Bitmap decoded;
    try
    {
      decoded = BitmapFactory.decodeFileDescriptor(stream.getFD(), null, options);
      // Width is fitted when it exceeds maxSize, otherwise height is fitted, keeping the aspect
      // ratio. With maxSize 2048, a 4096x1024 image becomes 2048x512. A 1000x3000 image becomes
      // 682x2048, because 2048/3000*1000 = 682.67 is truncated. A 1000x500 image takes the else
      // branch and grows to 4096x2048.
      if (this.maxSize > 0)
      {
        if (this.maxSize < decoded.getWidth())
        {
          double sourceHeight = ((double)decoded.getHeight());
          int scaledHeight = ((int)(((double)this.maxSize) * 1.0 / ((double)decoded.getWidth()) * sourceHeight));
          Bitmap scaled = Bitmap.createScaledBitmap(decoded, this.maxSize, scaledHeight, true);
          // The unscaled bitmap is recycled once the scaled copy exists to release its pixel
          // memory; decoded then refers to the copy.
          decoded.recycle();
          decoded = scaled;
        }
        else
        {
          double sourceWidth = ((double)decoded.getWidth());
          int scaledWidth = ((int)(((double)this.maxSize) * 1.0 / ((double)decoded.getHeight()) * sourceWidth));
          Bitmap scaled = Bitmap.createScaledBitmap(decoded, scaledWidth, this.maxSize, true);
          decoded.recycle();
          decoded = scaled;
        }
      }
    }
    catch (FileNotFoundException e)
    {
      throw e;
    }
    catch (IOException e)
    {
      throw e;
    }
    finally
    {
      // The stream is closed on every path, and a failure to close is ignored so it cannot replace
      // the original outcome.
      try
      {
        stream.close();
      }
      catch (IOException e)
      {
      }
    }

    this.bitmap = decoded;
    if (this.bitmap == null)
      return false;

	int width = AppLanguage.getScreenWidth(getActivity());
    int height = AppLanguage.getScreenHeight(getActivity());
    Matrix matrixValue = new Matrix();
    // Integer division halves the width before adding 100. For a 1080x1920 screen, index 2 becomes
    // -640 and index 5 becomes -1060. The results are written back into the shared matrixValues
    // array.
    this.matrixValues[2] = (-((float)(100.0 + ((double)(width / 2)))));
    this.matrixValues[5] = (-((float)(100.0 + ((double)(height / 2)))));
    matrixValue.setValues(this.matrixValues);
    this.imageView.setImageBitmap(this.bitmap, matrixValue, ImageViewTouchBase.ZOOM_INVALID, 8.0F);
    
    return true;
  }

  @Override
  public void onDestroy()
  {
    // The drawing cache and image are cleared before super.onDestroy so the view no longer holds
    // the bitmap.
    this.imageView.destroyDrawingCache();
    this.imageView.setImageBitmap(null);

    super.onDestroy();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
 
    // Only acts when a map was loaded: it repeats loadMap's translation step with the new screen
    // size and shows the same bitmap again, without decoding the file a second time.
    if (this.bitmap != null)
    {
      int width = AppLanguage.getScreenWidth(getActivity());
      int height = AppLanguage.getScreenHeight(getActivity());
      Matrix matrixValue = new Matrix();
      this.matrixValues[2] = (-((float)(100.0 + ((double)(width / 2)))));
      this.matrixValues[5] = (-((float)(100.0 + ((double)(height / 2)))));
      matrixValue.setValues(this.matrixValues);
      this.imageView.setImageBitmap(this.bitmap, matrixValue, ImageViewTouchBase.ZOOM_INVALID, 8.0F);
    }
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onEvent(FragmentEvent content)
  {
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
 
    Bundle args = getArguments();
    String mapPath = args.getString("MAP_PATH");
    String description = args.getString("DESCRIPTION");
	
	this.imageView = (ImageViewTouch)view.findViewById(ViewIdResources.NetworkMapImageView);
	this.imageView.setDisplayType(ImageViewTouchBase.DisplayType.NONE);
	// Layer type 1 is View.LAYER_TYPE_SOFTWARE, so this view is drawn in software.
	this.imageView.setLayerType(1, null);
	this.fileInfoView = (TextView)view.findViewById(ViewIdResources.titlebar_fileInfo);
	this.fileInfoView.setText(description);
	this.backButton = view.findViewById(ViewIdResources.titlebar_back_button);
	// The back button is optional in the layout; when present, it finishes the hosting activity.
	if (this.backButton != null)
		this.backButton.setOnClickListener(new View.OnClickListener()
		{
		  @Override
		  public void onClick(View button)
		  {
		    AbstractNetworkMapFragment.this.getActivity().finish();
		  }
		});
	
	IntBuffer capacity = IntBuffer.allocate(1);
    GLES11.glGetIntegerv(GLES11.GL_MAX_TEXTURE_SIZE, capacity);
    // A size of 0 leaves the decoded bitmap unscaled
    this.maxSize = 0;

    try
    {
      // A false result from loadMap and any IOException both show the corrupt-map alert. A missing
      // file also hides the image view before showing the not-found alert.
      if (!this.loadMap(mapPath))
    	DialogHelper.getInstance().showAlert(this.getActivity(), this.getString(StringIdResources.networkmap_corrupt));
    }
    catch (FileNotFoundException e)
    {
      this.imageView.setVisibility(View.GONE);

      DialogHelper.getInstance().showAlert(this.getActivity(), this.getString(StringIdResources.networkmap_not_found));
    }
    catch (IOException e)
    {
      DialogHelper.getInstance().showAlert(this.getActivity(), this.getString(StringIdResources.networkmap_corrupt));
    }
    
  }

  @Override
  public boolean onBackPressed()
  {
    // Always false, so the host handles back presses for this screen.
    return false;
  }
}
