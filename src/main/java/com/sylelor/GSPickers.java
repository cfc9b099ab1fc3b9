/*
 * Native-facing pickers for a date, a country code and a profile photo. Each show method records
 * the pick kind in selectType and then posts UI work. The country and photo pickers open the
 * context menu on the GL view, and the host activity must forward onCreateContextMenu,
 * onContextItemSelected and onActivityResult here, where selectType decides which menu is built
 * and how a choice is handled. A picked photo is decoded with power-of-two sampling, scaled to a
 * 256x256 JPEG and posted as multipart form data on a background thread. Results return to native
 * code on the GL thread.
 */
package com.sylelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Message;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;

import com.zentefen.ToolBox.GameRandom;
import com.zentefen.ToolBox.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;

@SuppressLint("DefaultLocale") 
public class GSPickers
{
	/**
	 * Request codes matched in onActivityResult; they must not clash with any other request codes
	 * the activity uses.
	 */
	public static final int ACTIVITY_PHOTO_ALBUM_CODE 	= 0x10312000;
	public static final int ACTIVITY_PHOTO_CAMERA_CODE  = 0x10312001;
	
    /** Photo bitmap maximum width */
	private final static int PHOTO_BITMAP_WIDTH 		= 256;
	
    /** upload_pic.php HTTP url */
	private static String s_PhotoUploadUrl 				= "https://www.photoupload.example/personalpage/upload_pic.php?PSKEY=%s&rand=%d";         
	
	/**
	 * The URL is used as a String.format pattern with the session key and then an int from
	 * GameRandom.getIntRandomZeroTo(1000). A replacement needs one string conversion followed by
	 * one integer conversion; otherwise formatting throws inside the upload thread and the upload
	 * is reported as failed.
	 */
	public static void setCustomUploadURL(String urlString)
	{
		s_PhotoUploadUrl = urlString;
	}
	
	public enum GSPickersMessage {
		GS_SHOW_DATE_PICKER,
		GS_VERIFY_OPEN_COUNTRY,
		GS_NULL;
		
		/**
		 * Maps a number to a constant by ordinal; any out-of-range index, including a negative
		 * one, gives GS_NULL. For example, 1 gives GS_VERIFY_OPEN_COUNTRY and 5 gives GS_NULL.
		 * Reordering the constants changes what each number means.
		 */
		public static GSPickersMessage valueOf(int index) {
			GSPickersMessage tm;
			try {
				tm = GSPickersMessage.values()[index];
			} catch (ArrayIndexOutOfBoundsException e) {
				tm = GS_NULL;
			}
			return tm;
		}
	}
	
	public enum GSPickersType
	{
		GS_NULL,
		GS_PICK_DATE,
		GS_PICK_COUNTRY,
		GS_PICK_PHOTO;		
		
		/**
		 * Here GS_NULL is ordinal 0, unlike GSPickersMessage where it is last, so 0 maps to
		 * GS_NULL and 3 maps to GS_PICK_PHOTO.
		 */
		public static GSPickersType valueOf(int index) {
			GSPickersType tm;
			try {
				tm = GSPickersType.values()[index];
			} catch (ArrayIndexOutOfBoundsException e) {
				tm = GS_NULL;
			}
			return tm;
		}
	}	
	
	/**
	 * Written by the show methods and read by the context-menu callbacks. It is never reset after
	 * a pick, so it keeps the last requested kind.
	 */
	private static GSPickersType selectType = GSPickersType.GS_NULL;
	
	public static void showDatePicker(final String time)
	{
		selectType = GSPickersType.GS_PICK_DATE;
		
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
			public void run() {
                
				Calendar c = Calendar.getInstance();
				// time must be decimal seconds since the epoch; a non-number throws inside the UI
				// runnable. For example, "86400" becomes 86,400,000 ms.
				c.setTimeInMillis(Long.parseLong(time) * 1000);
				
				int year 	= c.get(Calendar.YEAR);
				int month	= c.get(Calendar.MONTH);
				int day 	= c.get(Calendar.DAY_OF_MONTH);
				
				Context context = GSGameInstance.getSharedInstance().getContext();
				DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() 
				{
					@Override
					public void onDateSet(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) 
					{					
						Calendar c = Calendar.getInstance();
						// set changes only the date fields, so the returned value keeps the
						// current time of day rather than midnight.
						c.set(year, monthOfYear, dayOfMonth);	
						
						GSGameInstance.getSharedInstance().runOnGLThread( new Runnable() 
						{
							@Override
							public void run() 
							{	
								// Integer division returns whole seconds as a decimal string, the
								// same unit showDatePicker accepts.
								datePickerChange(Long.toString(c.getTimeInMillis() / 1000));
							}
						});		
					}
				};
				
				DatePickerDialog datePickerDialog = new DatePickerDialog
						(context, callBack, year, month, day){
					@Override
					public void onDateChanged(DatePicker view, int year, int month, int day) 
					{
						Calendar max = Calendar.getInstance();
						Calendar min = Calendar.getInstance();
						// min keeps the current time of day, so a pick on the boundary date can
						// still compare as earlier and be reset.
						min.set(max.get(Calendar.YEAR) - 100, max.get(Calendar.MONTH), max.get(Calendar.DATE));
		
						Calendar c = Calendar.getInstance();
						c.set(year, month, day);	
						
						if (c.compareTo(min) == -1)
							view.init(min.get(Calendar.YEAR), min.get(Calendar.MONTH), min.get(Calendar.DAY_OF_MONTH), this);
						else if (c.compareTo(max) == 1)
							view.init(max.get(Calendar.YEAR), max.get(Calendar.MONTH), max.get(Calendar.DAY_OF_MONTH), this);
					}
				};
	
				datePickerDialog.show();
			}
		});
	}
	
	public static void showCountryPicker()
	{
		selectType = GSPickersType.GS_PICK_COUNTRY;
		
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() 
		{
			public void run() 
			{	
				GLSurfaceView gl = GSGameInstance.getSharedInstance().getGLSurfaceView();
				Activity activity = GSGameInstance.getSharedInstance().getActivity();
				
				// If either is missing no menu opens, but selectType has already been changed.
				if (gl == null || activity == null)
					return; 
				// Building the menu happens in onCreateContextMenu, which reads selectType.
				activity.openContextMenu(gl);
			}			
		});
	}
	
	public static void showPhotoPicker()
	{
		selectType = GSPickersType.GS_PICK_PHOTO;
		
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() 
		{
			public void run() 
			{	
				GLSurfaceView gl = GSGameInstance.getSharedInstance().getGLSurfaceView();
				Activity activity = GSGameInstance.getSharedInstance().getActivity();
				
				if (gl == null || activity == null)
					return; 
				activity.openContextMenu(gl);
			}
		});
	}
	
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Activity activity = GSGameInstance.getSharedInstance().getActivity();
		
        switch(requestCode)
        {
            case ACTIVITY_PHOTO_ALBUM_CODE:
                if(data == null || resultCode != Activity.RESULT_OK)
                    break;
                
                try 
                {
                	final int targetBitmapWidth 	= PHOTO_BITMAP_WIDTH;
                	final int targetBitmapHeight  	= PHOTO_BITMAP_WIDTH;
                	
                	Uri pictureUri 					= data.getData();
                	Cursor cursor 					= null;
                	String filePath 				= null;
                    String[] projection 			= {MediaStore.Images.Media.DATA};
                    
                    // Asks the content provider for the MediaStore file-path column of the picked
                    // URI; the cursor is managed by the activity and is not closed here.
                    cursor = activity.managedQuery(pictureUri, projection, null, null, null);
                    if (cursor != null)
                    {
                        int columnIndex 			= cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        filePath 					= cursor.getString(columnIndex);
                    }
                    
                    /** No-established-path URI */
                    if (filePath == null)
                        filePath = pictureUri.getPath();
                    
                	// A bounds-only decode fills outWidth and outHeight without allocating pixels,
                	// so the sample size can be chosen before the real decode.
                	BitmapFactory.Options opts 		= new BitmapFactory.Options();
                	opts.inJustDecodeBounds 		= true;
                	        		
                	BitmapFactory.decodeFile(filePath, opts);
                	opts.inJustDecodeBounds 		= false;
                	// For example, a 3000x2000 photo gives inSampleSize 4 and decodes to about
                	// 750x500 before the final scale.
                	opts.inSampleSize 				= getBitmapInSampleSize(opts.outWidth, opts.outHeight,
                														targetBitmapWidth, targetBitmapHeight);
                	
                	Bitmap photoBitmap 				= BitmapFactory.decodeFile(filePath, opts);
                	// decodeFile returns null when the path cannot be read as an image; the stream
                	// path repeats the same two-pass sampling.
                	if(photoBitmap == null)
                	{
                		/** No readable file: sample the picture's stream in the same way */
                		InputStream is 				= activity.getContentResolver().openInputStream(pictureUri);
                		opts.inJustDecodeBounds 	= true;
                		BitmapFactory.decodeStream(is, null, opts);
                		is.close();
                		opts.inJustDecodeBounds 	= false;
                		opts.inSampleSize 			= getBitmapInSampleSize(opts.outWidth, opts.outHeight,
                													targetBitmapWidth, targetBitmapHeight);
                		is 							= activity.getContentResolver().openInputStream(pictureUri);
                		photoBitmap 				= BitmapFactory.decodeStream(is, null, opts);
                		is.close();
                	}
                	// When both decodes fail, nothing is uploaded and no result dialog is shown.
                	if(photoBitmap == null)
                		break;
                	
                	ByteArrayOutputStream baos 		= new ByteArrayOutputStream();
                	
                	getScaledPhotoBitmapByteArray(photoBitmap, baos);
                	photoBitmap.recycle();
                	
                	startUploadPhotoImage(baos);
                	try{baos.close();}catch(IOException e){}
                } 
                catch (Exception e) 
                {
                	e.printStackTrace();
                }
                break;
                
            case ACTIVITY_PHOTO_CAMERA_CODE:
                if(data == null || resultCode != Activity.RESULT_OK)
                    break;
                
            	// The camera result comes as a Bitmap in the "data" extra; it is scaled to the
            	// same 256x256 JPEG as gallery picks.
            	Bitmap photoBitmap = (Bitmap)data.getExtras().get("data");
            	if(photoBitmap == null)
            		break;
            	
            	ByteArrayOutputStream baos 		= new ByteArrayOutputStream();
            	getScaledPhotoBitmapByteArray(photoBitmap, baos);
            	photoBitmap.recycle();
            	
            	startUploadPhotoImage(baos);
            	try{baos.close();}catch(IOException e){}
                break;

            default:
            	break;
        }
	}
	
    public static void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)  
    {
        Activity activity = GSGameInstance.getSharedInstance().getActivity();
		Context context = GSGameInstance.getSharedInstance().getContext();
		
        if( selectType == GSPickersType.GS_PICK_COUNTRY ) {
        	// Each item's title is read as a region code and replaced by that region's display
        	// name plus its menu order as the dialing code; for example, a "JP" item with order 81
        	// becomes "Japan(+81)" under an English default locale.
        	activity.getMenuInflater().inflate(R.menu.zentefen_phone_countrycode_menu, menu);
            
            for(int i = 0; i < menu.size(); i++){
            	MenuItem mi = menu.getItem(i);
            	Locale locale = new Locale(Locale.getDefault().getLanguage(), mi.getTitle().toString());
            	mi.setTitle(String.format("%s(+%d)", locale.getDisplayCountry(), mi.getOrder()));
            }
        }
        else if( selectType == GSPickersType.GS_PICK_PHOTO ) {
            activity.getMenuInflater().inflate(R.menu.zentefen_upload_source_menu, menu);
        	
            // Item 0 is the camera entry, matching order 0 in onContextItemSelected; it is
            // disabled on devices without a camera.
            if(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
            	menu.getItem(0).setEnabled(false);
            
            // Both titles are looked up through the native localisation table by key.
            String title0 = GSNativeMethod.getNativeLocalizedString("拍攝照片");
            String title1 = GSNativeMethod.getNativeLocalizedString("從手機相片圖庫中選取");
            menu.getItem(0).setTitle(title0);
            menu.getItem(1).setTitle(title1);
        }
    }  
    
    public static boolean onContextItemSelected(MenuItem item) 
    {
        if(item != null)
        {	
            if(selectType == GSPickersType.GS_PICK_COUNTRY)
            {
    			// This is the rewritten title, name plus "(+code)", and it is passed as is to
    			// native countryChange on the GL thread.
    			final String countryString = item.getTitle().toString();
    			
                GSGameInstance.getSharedInstance().runOnGLThread( new Runnable() {
                    public void run() {
                    	countryChange(countryString);
                    }
                });
                return true;
            }
            else if(selectType == GSPickersType.GS_PICK_PHOTO)
            {
            	Activity activity = GSGameInstance.getSharedInstance().getActivity();
                // Items are matched by their order, not their id, so the upload menu must give the
                // camera entry order 0 and the gallery entry order 1.
                switch (item.getOrder()) 
                {
                case 0: 	/** Take photo */
                {
                	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    activity.startActivityForResult(intent, ACTIVITY_PHOTO_CAMERA_CODE);
                }
                return true;
                case 1: 	/** Choose from gallery */
                {
                	Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                	activity.startActivityForResult(intent, ACTIVITY_PHOTO_ALBUM_CODE);
                }
                return true;
                default: 	/** Cancelled */
                	break;
                }
            }
        }
		// Returns false for a null item, for a date or empty selectType, or for any other order,
		// so default menu handling still runs.
		return false;
    }    	
    
	public void showUploadResultDialog(final boolean isSuccessful)
	{
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() 
		{
			public void run() 
			{
				final Context context = GSGameInstance.getSharedInstance().getContext();
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		        alertDialogBuilder.setCancelable(false);
		        AlertDialog ad = alertDialogBuilder.create();
		        ad.setButton(DialogInterface.BUTTON_POSITIVE, GSNativeMethod.getNativeLocalizedString("確認"), (Message)null);
		        
				if(isSuccessful)
					ad.setMessage(GSNativeMethod.getNativeLocalizedString("修改成功"));
				else
					ad.setMessage(GSNativeMethod.getNativeLocalizedString("修改失敗，請稍候再試"));
				
		        ad.show();
			}
		});
	}
    	
	/** Get the best bitmap sample size for in_Sample_Size*/
	private static int getBitmapInSampleSize(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight)
	{
		// Halves both sides while each half still reaches the target, doubling the sample size
		// each time, so the result is a power of two. A source smaller than twice the target in
		// either side gives 1, and zero or negative sizes also give 1.
		int inSampleSize = 1;
        while ((sourceWidth >> 1) >= targetWidth && (sourceHeight >> 1) >= targetHeight)
        {
        	sourceWidth >>= 1;
        	sourceHeight >>= 1;
        	inSampleSize <<= 1;
        }
        return inSampleSize; 
	}
	
	private static void getScaledPhotoBitmapByteArray(Bitmap bitmap, ByteArrayOutputStream baos)
	{
		if(bitmap == null || baos == null)
			return;
		
		final int targetBitmapWidth 	= PHOTO_BITMAP_WIDTH;
	   	final int targetBitmapHeight  	= PHOTO_BITMAP_WIDTH;
	   	
		// The image is stretched to exactly 256x256 whatever its aspect ratio, without filtering,
		// then written as JPEG at quality 80.
		Bitmap outputBitmap = Bitmap.createScaledBitmap(bitmap, targetBitmapWidth, targetBitmapHeight, false);
		
		outputBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		outputBitmap.recycle();
	}
	
	private static void startUploadPhotoImage(ByteArrayOutputStream baos)
	{					
		// The final array is captured both by the upload thread and by the GL-thread callback that
		// hands the bytes to native code.
		final byte[] bitmapByteArray = new byte[baos.toByteArray().length];	
		System.arraycopy(baos.toByteArray(), 0, bitmapByteArray, 0, bitmapByteArray.length);
		
		final Context context = GSGameInstance.getSharedInstance().getContext();
		
        // Shown on the calling thread and dismissed from the worker thread once the request ends,
        // whether it succeeded or failed.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.show();
        
        new Thread(new Runnable()
        {
            public void run()
            {
                HttpURLConnection urlConnection = null;
                OutputStream os = null;
                boolean isSuccess = false;

                try
                {	
                	// 1. Prepare multipart boundary
                    final String stringLine = String.format("---------------------------%s",
                    						String.format("%07d%07d%07d%07d",
                    						GameRandom.getIntRandomZeroTo(Integer.MAX_VALUE),
                    						GameRandom.getIntRandomZeroTo(Integer.MAX_VALUE),
                    						GameRandom.getIntRandomZeroTo(Integer.MAX_VALUE),
                    						GameRandom.getIntRandomZeroTo(Integer.MAX_VALUE)));
                    
                    final String contentType = String.format("multipart/form-data; boundary=%s", stringLine);
                    
                    /** Random value appended to the URL */
                    final int randomNumber = GameRandom.getIntRandomZeroTo(1000);
                    final String formattedUrlString = String.format(s_PhotoUploadUrl, getSessionKey(), randomNumber);
                    
                    // 2. Open HTTP connection
                    urlConnection = (HttpURLConnection)(new URL(formattedUrlString)).openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setConnectTimeout(10000);
                    urlConnection.setUseCaches(false);
                    urlConnection.setRequestProperty("Content-Type", contentType);
                    
					PrintWriter writer = null;
					os = urlConnection.getOutputStream();
					// Header text goes through the writer and image bytes go straight to os, so
					// each flush keeps them in order on the wire.
					writer = new PrintWriter(new OutputStreamWriter(os, "UTF-8"), true);														
					
					// The body opens with CRLF and the boundary, then the part headers, a blank
					// line, the JPEG bytes and the closing boundary with a trailing "--".
					writer.append(String.format("\r\n--%s\r\n", stringLine));
					writer.append("Content-Disposition: form-data; name=\"photo\"; filename=\"iPhoneProfile.jpg\"\r\n");
					writer.append(String.format("Content-Length: %d\r\n", bitmapByteArray.length));
					writer.append("Content-Type: application/octet-stream\r\n\r\n").flush();
					
					os.write(bitmapByteArray);
					os.flush();
					
					writer.append(String.format("\r\n--%s--\r\n", stringLine)).flush();
					// Closing the writer also closes os; the finally block closes it again,
					// catching any IOException.
					writer.close();
					
                    // 3. Start connection
                    if(urlConnection.getResponseCode() == java.net.HttpURLConnection.HTTP_OK)
                    {	
                    	// 4. Pass the uploaded photo to native code
						GSGameInstance.getSharedInstance().runOnGLThread( new Runnable() {
							public void run() {
								try {
									// The JPEG bytes reach native code only after the server has
									// answered 200.
									setPlayerPhotoImageData(bitmapByteArray, bitmapByteArray.length);
								} catch (Exception e) {
								}
							}
						});
						isSuccess = true;
                    }
                }
    	        catch (Exception e){}
    	        finally
    	        {
    	        	try{if(os != null) os.close();}catch(IOException e){}
    	        	if(urlConnection != null)
    	        		urlConnection.disconnect();
    	        }
    	        progressDialog.dismiss();
    	        
    	        // A final copy is made so the UI runnable can capture the outcome.
    	        final boolean isSuccess2 = isSuccess;
    			GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() 
    			{
    				public void run() 
    				{
    					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
    			        alertDialogBuilder.setCancelable(false);
    			        AlertDialog ad = alertDialogBuilder.create();
    			        // The positive button has no message attached, so pressing it only closes
    			        // the dialog.
    			        ad.setButton(DialogInterface.BUTTON_POSITIVE, GSNativeMethod.getNativeLocalizedString("確認"), (Message)null);
    			        
    					if(isSuccess2)
							ad.setMessage(GSNativeMethod.getNativeLocalizedString("修改成功"));
						else
    						ad.setMessage(GSNativeMethod.getNativeLocalizedString("修改失敗，請稍候再試"));
    					
    			        ad.show();
    				}
    			});
            }
        }).start();
	}
	
	/**
	 * Native callbacks: countryChange gets the chosen menu title, datePickerChange gets epoch
	 * seconds as a string, setPlayerPhotoImageData gets the uploaded JPEG bytes, and getSessionKey
	 * supplies the string for the upload URL.
	 */
	private static native void countryChange(String countryName);
	private static native void datePickerChange(String time);
	private static native void setPlayerPhotoImageData(byte[] photoData, int length);
	private static native String getSessionKey();
}
