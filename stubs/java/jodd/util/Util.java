package jodd.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for jodd's jodd.util.Util (no served jodd's Util has copyPipe): copyPipe only.
 */
public class Util {

	/** Copies the input to its end into the output, through a buffer of the given size. */
	public static void copyPipe(InputStream in, OutputStream out, int intBufferSize) throws IOException {
		byte[] buffer = new byte[intBufferSize];
		int intRead;
		while ((intRead = in.read(buffer)) != -1) {
			out.write(buffer, 0, intRead);
		}
		out.flush();
	}
}
