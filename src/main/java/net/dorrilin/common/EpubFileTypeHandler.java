/*
 * Lets the file launcher handle EPUB documents. It matches the content type case-insensitively, or
 * ".epub" anywhere in the URL. It builds a VIEW intent typed as EPUB that points at the saved file
 * or the remote URL, and lists installed activities that can view that type. It always asks for
 * the file to be downloaded. When nothing can open the file, it shows an alert whose OK button
 * finishes the calling activity.
 */
package net.dorrilin.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.List;

public class EpubFileTypeHandler extends FileLauncher.FileTypeHandler
{
	@Override
	public boolean canHandleContentType(@NonNull String contentType)
	{
		return contentType.equalsIgnoreCase("application/epub+zip");
	}

	@Override
	public boolean canHandleUrl(@NonNull String url)
	{
		// This is a substring test, so "book.epub?x=1" matches, and so does any URL with ".epub"
		// inside a path segment.
		return url.contains(".epub");
	}

	/**
	 * Left empty, so launch failures produce no message from this handler.
	 */
	@Override
	public void exceptionLaunchingActivity(@NonNull Exception e, @NonNull Activity context)
	{

	}

	@Override
	@NonNull
	public Intent getLaunchIntent(@NonNull String url, @Nullable File savedFile)
	{
		final Intent i = new Intent(Intent.ACTION_VIEW);

		// The local copy is preferred, and the remote URL is used only when no file was saved.
		if(savedFile != null) {
			i.setDataAndType(Uri.fromFile(savedFile), "application/epub+zip");
		}else {
			i.setDataAndType(Uri.parse(url), "application/epub+zip");
		}

		return i;
	}

	@Override
	public void noPotentialActivities(final @NonNull Activity context, @NonNull String url, @Nullable File savedFile)
	{
		// The dialog cannot be cancelled, so the user must press OK, which finishes the activity.
		PLUtil.getAlertDialogBuilder(context).setCancelable(false)
		      .setMessage("No applications found that can open EPUB documents. Please download Google Play Books or another " +
		                  "similar application.") // TODO: move this to the strings.xml resource
		      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		      {
			      @Override
			      public void onClick(DialogInterface dialog, int which)
			      {
				      context.finish();
			      }
		      }).show();
	}

	@Override
	@NonNull
	public List<ResolveInfo> potentialLaunchActivities()
	{
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setType("application/epub+zip");

		// An empty list means no installed activity declares it can view the EPUB type.
		return PLApplication.getContext().getPackageManager().queryIntentActivities(intent, 0);
	}

	@Override
	public boolean shouldDownloadFile()
	{
		return true;
	}
}
