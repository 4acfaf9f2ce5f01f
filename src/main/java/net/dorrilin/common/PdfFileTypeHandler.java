/*
 * Recognizes PDFs by MIME type or URL and builds the ACTION_VIEW intent that opens them, following
 * FileLauncher's handler contract. It asks the package manager which activities can view PDFs and
 * requests that the file be downloaded first. When no viewer exists, it opens the URL in the
 * in-app CustomLink screen instead.
 */
package net.dorrilin.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.List;

public class PdfFileTypeHandler extends FileLauncher.FileTypeHandler {

	@Override
	public boolean canHandleContentType(@NonNull String contentType) {

		// The comparison ignores case, so "Application/PDF" also matches.
		return contentType.equalsIgnoreCase("application/pdf");
	}

	@Override
	public boolean canHandleUrl(@NonNull String url) {

		// This is a substring match, so "report.pdf?v=2" passes just as a URL ending in ".pdf"
		// does.
		return url.contains(".pdf");
	}

	@Override
	public void exceptionLaunchingActivity(@NonNull Exception e, @NonNull Activity context) {

	}

	@Override
	@NonNull
	public Intent getLaunchIntent(@NonNull String url, @Nullable File localFile) {

		Intent i = new Intent(Intent.ACTION_VIEW);

		// A downloaded local file takes precedence. Otherwise the remote URL is handed to the
		// viewer with the PDF MIME type.
		if (localFile != null) {
			i.setDataAndType(Uri.fromFile(localFile), "application/pdf");
		} else {
			i.setDataAndType(Uri.parse(url), "application/pdf");
		}
		return i;
	}

	@Override
	public void noPotentialActivities(@NonNull Activity context, @NonNull String url, @Nullable File savedFile) {

		Intent i = new Intent(context, CustomLink.class);
		i.putExtra("url", url);
		i.putExtra("launchExternalIntent", false);
		context.startActivity(i);
	}

	@NonNull
	@Override
	public List<ResolveInfo> potentialLaunchActivities() {

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setType("application/pdf");
		// Flags 0 means no default-only filtering, so every activity declaring a PDF view filter
		// is returned.
		return PLApplication.getContext().getPackageManager().queryIntentActivities(i, 0);
	}

	@Override
	public boolean shouldDownloadFile() {

		return true;
	}
}
