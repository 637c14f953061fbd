/*
 * Displays a PDF file whose path comes in the launching intent. onCreate sets the title and calls
 * openPdf, which opens the file read-only, wraps it in a PdfRenderer and feeds the renderer to a
 * RecyclerView of pages. If that fails, it shows a blocking error dialog that finishes the
 * activity. The descriptor, renderer and File are fields shared across the lifecycle: onDestroy
 * closes the first two, and the options menu reuses the File to offer an external viewer.
 */
package com.belsavik.mobilebenefits.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsavik.mobilebenefits.AppLogger;
import com.belsavik.mobilebenefits.rki.R;

import app.adapters.PdfPagesAdapter;

import java.io.File;
import java.io.IOException;

import app.dialogs.MessageDialogFragment;

import app.intents.AnalyticsTracker;
import app.intents.IntentFactory;

/**
 * Shows a local PDF file.
 */
public class PdfActivity extends BaseNonLoginActivity
{
	private static final String TAG = PdfActivity.class.getSimpleName();
	private PdfRenderer pdfRenderer;
	private ParcelFileDescriptor fileDescriptor;
	private File file;

	/**
	 * The comparison is exact and case-sensitive, and a null mimeType gives false because equals
	 * is called on the literal.
	 */
	public static boolean isPdfMimeType(String mimeType) {
		return "application/pdf".equals(mimeType);
	}

	/**
	 * Either field may still be null if opening stopped part-way, so each is checked before it is
	 * closed.
	 */
	private void closeDescriptors() throws IOException
	{
		if( fileDescriptor != null )
			fileDescriptor.close();
		if( pdfRenderer != null )
			pdfRenderer.close();
	}

	private void openPdf(String filePath)
	{
		try {
			openFile(filePath);
		}
		catch (IOException | SecurityException ex) {
			AppLogger.error(TAG, "Can't open PDF file", ex);
		}
		// A failed open is caught above and leaves pdfRenderer null, which picks the error dialog
		// over the page list.
		if (pdfRenderer != null)
		{
			RecyclerView rv = findViewById(R.id.pinchrecyclerview_pdf);
			LinearLayoutManager llm = new LinearLayoutManager(this);
			DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, llm.getOrientation());

			PdfPagesAdapter adapter = new PdfPagesAdapter(this, pdfRenderer);
			rv.setLayoutManager(llm);
			rv.setHasFixedSize(true);
			rv.addItemDecoration(dividerItemDecoration);
			rv.setAdapter(adapter);
		}
		else
			new AlertDialog.Builder(this)
					.setTitle(R.string.all_titleerror)
					.setMessage(R.string.all_cannotopenfileerrormessage)
					.setPositiveButton(android.R.string.ok, (final DialogInterface dialog, final int which) -> finishOnDialogClick(dialog, which) )
					.setCancelable(false)
					.create()
					.show();
	}

	/**
	 * The dialog cannot be cancelled, so this OK handler is the only way out, and it ends the
	 * activity because there is nothing to show.
	 */
	private void finishOnDialogClick(DialogInterface dialog, int which)
	{
		finish();
	}

	private void openFile(String filePath) throws IOException
	{
		file = new File(filePath);
		fileDescriptor = ParcelFileDescriptor.open(file,	ParcelFileDescriptor.MODE_READ_ONLY);

		if (fileDescriptor != null)
			pdfRenderer = new PdfRenderer(fileDescriptor);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AnalyticsTracker.getInstance().trackScreen("Document");
		setContentView(R.layout.activity_pdf);
		// A title passed in the intent wins, and the factory's screen title is the fallback.
		setToolbarTitle(getIntent().hasExtra("ExtraScreenTitle") ? getIntent().getStringExtra("ExtraScreenTitle") : IntentFactory.getScreenTitle(this));
		// Without a FilePath extra nothing is opened, and no error dialog appears either.
		if (getIntent().hasExtra("FilePath"))
			openPdf(getIntent().getStringExtra("FilePath"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.pdf, menu);
		TextInputStyler.styleMenu(menu);
		return true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		try {
			closeDescriptors();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// Hands the same file to another app under the PDF MIME type, and returns true on both
		// branches so the selection is consumed here.
		if (id == R.id.menu_open_pdf) {
			final String mimeType = "application/pdf";
			Intent intent = IntentFactory.createFileViewIntent(this, file, mimeType, false);
			if (IntentFactory.canResolveIntent(this, intent))
			{
				IntentFactory.showFileChooser(this, intent);
				startActivityForResult(intent, 123);
			}
			else
			{
				MessageDialogFragment df = new MessageDialogFragment();
				df.setMessage(getString(R.string.pdf_errornoexternalviewers));
				showDialogFragment(df);
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
