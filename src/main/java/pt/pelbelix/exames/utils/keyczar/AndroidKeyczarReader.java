package pt.pelbelix.exames.utils.keyczar;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.keyczar.KeyMetadata;
import org.keyczar.exceptions.KeyczarException;
import org.keyczar.interfaces.KeyczarReader;

/**
 * Reads a Keyczar key set from a folder of the assets: "meta" holds the metadata and each key
 * version is in a file named by its number.
 */
public class AndroidKeyczarReader implements KeyczarReader {

	private final Resources resources;
	private final String assetDir;

	public AndroidKeyczarReader(Resources resources, String assetDir) {
		this.resources = resources;
		this.assetDir = assetDir;
	}

	@Override
	public String getKey(int version) throws KeyczarException {
		return readAsset(String.valueOf(version));
	}

	@Override
	public String getKey() throws KeyczarException {
		// Parses meta first to learn the primary version, then reads that file; with primary
		// version 2 the key comes from assetDir/2.
		KeyMetadata metadata = KeyMetadata.read(getMetadata());
		return getKey(metadata.getPrimaryVersion().getVersionNumber());
	}

	@Override
	public String getMetadata() throws KeyczarException {
		return readAsset("meta");
	}

	private String readAsset(String name) throws KeyczarException {
		String path = assetDir + "/" + name;
		try {
			InputStream in = resources.getAssets().open(path);
			try {
				// \A matches only at the start, so the whole file is one token; an empty file
				// makes next() throw NoSuchElementException, which is not wrapped.
				return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// A missing or unreadable asset surfaces as the KeyczarException the interface
			// declares.
			throw new KeyczarException("Can not read asset " + path, e);
		}
	}
}
