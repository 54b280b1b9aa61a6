/*
 * Checks IniReader on test resources. It counts sections, returns a section's raw lines, and finds
 * values by a "section.key" path or by section and index. It reads UTF-8, and a lookup that misses
 * returns a text naming the miss rather than null. Only a missing resource file throws, as an
 * IOException.
 */
import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

public class IniReaderTest
{
	@Test
	public void readsSectionsLinesAndKeys() throws Exception
	{
		IniReader ini = new IniReader("/ini.txt");
		assertEquals(2, ini.sections.size());
		assertArrayEquals(new String[] { "key = value", "plain line" }, ini.getLines("sec"));
		assertEquals("value", ini.getValue("sec.key"));
		// getLine gives the value of a key line, not the raw text that getLines returns.
		assertEquals("value", ini.getLine("sec", 0));
		// UTF-8, and a last line with no line end
		assertEquals("Grüße", ini.getLine("utf", 0));
	}

	@Test
	public void bareLineEndsAndBlankLinesKeepWholeLines() throws Exception
	{
		IniReader ini = new IniReader("/ini-lf.txt");
		assertArrayEquals(new String[] { "key = value", "plain line" }, ini.getLines("sec"));
		assertEquals("last", ini.getLine("end", 0));
	}

	@Test
	public void missesSayWhatWasMissing() throws Exception
	{
		IniReader ini = new IniReader("/ini.txt");
		assertEquals("null: sec.nokey", ini.getValue("sec.nokey"));
		assertEquals("null: nosec.key", ini.getValue("nosec.key"));
		assertEquals("null: nosec[0]", ini.getLine("nosec", 0));
		assertEquals("out: sec[2]", ini.getLine("sec", 2));
		assertArrayEquals(new String[] { "null: nosec" }, ini.getLines("nosec"));
	}

	@Test(expected = IOException.class)
	public void missingFileFails() throws Exception
	{
		new IniReader("/missing.txt");
	}
}
