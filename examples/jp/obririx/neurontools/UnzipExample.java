package jp.obririx.neurontools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Extracts a zip into a folder as the game calls unzip, and prints the count of extracted entries:
 * mvn -q test -Dtest=UnzipExample -Dzip=ZIP -Dout=FOLDER [-Doverwrite]
 */
@RunWith(RobolectricTestRunner.class)
public class UnzipExample {
    @Test
    public void extract() throws Exception {
        String zip = System.getProperty("zip"), out = System.getProperty("out");
        unzip.unzipFile(zip, out, System.getProperty("overwrite") != null);
        System.out.println("extracted " + unzip.getExtractedFileNum() + " entries of " + zip + " into " + out);
    }
}
