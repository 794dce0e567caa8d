package standin;

import android.database.Cursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the system's documents provider behind a folder picked with the system picker
 * (ACTION_OPEN_DOCUMENT_TREE), for runs and tests on this machine only. The tree's root document
 * is the folder files/picked of the app, and each document created under it is a file there
 * named by its display name.
 */
public class StandInDocumentsProvider extends DocumentsProvider {
	public File mFolder;

	@Override
	public boolean onCreate() {
		mFolder = new File(getContext().getFilesDir(), "picked");
		return mFolder.mkdirs() || mFolder.isDirectory();
	}

	@Override
	public Cursor queryRoots(String[] projection) {
		return null;
	}

	@Override
	public Cursor queryDocument(String documentId, String[] projection) {
		return null;
	}

	@Override
	public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
		return null;
	}

	@Override
	public boolean isChildDocument(String parentDocumentId, String documentId) {
		return new File(mFolder, documentId).getParentFile().equals(mFolder);
	}

	@Override
	public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
		try {
			new File(mFolder, displayName).createNewFile();
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		}
		return displayName;
	}

	@Override
	public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
		return ParcelFileDescriptor.open(new File(mFolder, documentId), ParcelFileDescriptor.parseMode(mode));
	}
}
