/*
 * Loads an INI-style resource from the classpath into named sections and answers lookups on them.
 * readResource reads the raw bytes, readUtf8 decodes them and drops any text before the first '[',
 * and parse groups each section's non-blank lines under its header name. The getters read the
 * shared sections table and never return null; failed lookups come back as strings starting
 * "null:", "out:" or "error:".
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class IniReader {
    /**
     * Maps each section name to its non-blank lines in file order; a repeated header with lines
     * replaces the earlier entry, and later parse calls add to the same table.
     */
    Hashtable sections = new Hashtable();
    StringBuffer slog = new StringBuffer();
    String resourceName = null;
    
    public IniReader() {
    }

    /**
     * Parses at once, so a missing resource shows up here as IOException.
     */
    public IniReader(String inifileName) throws IOException {
        parse(inifileName);
    }

	public void parse(String inifileName) throws IOException {
		int lineEnd = 0;
		int lineStart = 0;
		String curName = null;
		Vector content = new Vector();
		String fileBuf = readUtf8(inifileName);
		while (true) {
			// lineEnd is -1 once no newline remains; the text after the last newline is then
			// handled as the final line and ends the loop.
			lineEnd = fileBuf.indexOf("\n", lineEnd);

			// read next line, without the carriage return of a CRLF line end
			String line = fileBuf.substring(lineStart, (lineEnd == -1) ? fileBuf.length() : lineEnd);
			if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);

			// if last line
			if ((lineEnd == -1) && (curName != null) && (line != null)
					&& (line.trim().length() > 0)) {
				content.addElement(line);
			}

			// A header closes the section being collected, and a section with no non-blank lines
			// is never stored. Lines before the first header are dropped because curName is still
			// null.
			if ((line.startsWith("[") && line.endsWith("]")) || (lineEnd == -1)) {

				// put last content
				if ((curName != null) && (content.size() > 0)) {

					// store the section's lines
					String[] storage = new String[content.size()];
					content.copyInto(storage);
					sections.put(curName, storage);

					// to next section
					content = new Vector();
				}

				// quit
				if (lineEnd == -1) {
					break;
				}

				// store current name
				curName = line.substring(1, line.length() - 1);

			} else if ((curName != null) && (line != null)
					&& (line.trim().length() > 0)) {
				content.addElement(line);
			}
			// Steps past the newline; e.g. "[a]\nk=v" gives lineEnd 3, then lineStart 4.
			lineEnd++;
			lineStart = lineEnd;
		}
	}

    String readUtf8(String resName) throws IOException {
        // load up everything
        byte[] buf = readResource(resName);
        
        if (buf == null) throw new IOException("resource not found: " + resName);

        int i = 0, c = 0, count = 0;
        int utfCount = buf.length;
        char[] out = new char[utfCount];

        while (i < utfCount) {

            // 0xxxxxxx
            c = buf[i] & 0xff;
            switch (c >> 4) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                i++;
                out[count++] = (char) c;
                break;
            case 12:
            case 13:
                // 110x xxxx 10xx xxxx
                i += 2;
                // A sequence cut off by the end of the buffer takes the same whole-buffer fallback
                // as an invalid byte.
                if (i > utfCount)
                    return new String(buf, 0, utfCount);
                byte char2 = buf[i - 1];
                if ((char2 & 0xC0) != 0x80)
                    return new String(buf, 0, utfCount);
                // E.g. bytes C3 A9: ((0xC3 & 0x1F) << 6) | (0xA9 & 0x3F) = 192 | 41 = 233, one
                // char.
                out[count++] = (char) (((c & 0x1F) << 6) | (char2 & 0x3F));
                break;
            case 14:
                // 1110 xxxx 10xx xxxx 10xx xxxx
                i += 3;
                if (i > utfCount)
                    return new String(buf, 0, utfCount);
                char2 = buf[i - 2];
                byte char3 = buf[i - 1];
                if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
                    return new String(buf, 0, utfCount);
                out[count++] = (char) (((c & 0x0F) << 12)
                        | ((char2 & 0x3F) << 6) | (char3 & 0x3F) << 0);
                break;
            // A stray continuation byte or a four-byte lead byte ends manual decoding; the
            // fallback decodes the whole buffer with the platform default charset and skips no
            // prefix.
            default:
                // 10xx xxxx, 1111 xxxx
            	return new String(buf, 0, utfCount);
            }
        }
        
        // skip everything before the first section header
        int start = 0;
        while ((start < count) && (out[start] != '[')) start++;
        // With no '[' at all the result is empty, so parse stores no sections.
        return new String(out, start, count - start);
    }

    /**
     * Returns null when the resource is absent or reading fails, since exceptions are swallowed;
     * readUtf8 turns that null into IOException.
     */
    byte[] readResource(String resName) {
        byte[] resBuffer = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            is = this.getClass().getResourceAsStream(resName);
            if (is != null) {
                baos = new ByteArrayOutputStream();

                int b = is.read();
                while (b >= 0) {
                    baos.write(b);
                    b = is.read();
                }
                resBuffer = baos.toByteArray();
            }
        } catch (Exception e) {
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (Exception e) {
            }
        }
        return resBuffer;
    }

    public String getValue(String name) {
        try {
            if (name == null) throw new NullPointerException("key is null");
            
            if (name.indexOf(".") == -1) {
                return getLine(name, 0);
            } else {
                // Splits at the first dot only, so "a.b.c" looks up key "b.c" in section "a".
                String section_name = name.substring(0, name.indexOf("."));
                String entry_key = name.substring(name.indexOf(".") + 1, name.length());
                
                if (sections.get(section_name) == null) return "null: " + name;
                
                String[] fields = (String[]) sections.get(section_name);
                
                // The first line whose trimmed text before its first '=' matches wins.
                for (int i = 0; i < fields.length; i++)
                    if ((fields[i].indexOf("=") != -1) && (fields[i].substring(0, fields[i].indexOf("=")).trim().equals(entry_key)))
                        return fields[i].substring(fields[i].indexOf("=") + 1, fields[i].length()).trim();
                
                return "null: " + name;
            }
        } catch (Exception e) {
            return "error: " + name;
        }
    }

    public String getLine(String name, int line_num) {
        try {
            if (name == null) throw new NullPointerException("key is null");
            
            if (sections.get(name) == null) return "null: " + name + "[" + line_num + "]";
            
            String[] fields = (String[]) sections.get(name);
            
            // A negative line_num passes this check and ends in the catch as an "error:" string.
            if (line_num >= fields.length) return "out: " + name + "[" + line_num + "]";
            
            if (fields[line_num].indexOf("=") == -1) return fields[line_num];
            else return fields[line_num].substring(fields[line_num].indexOf("=") + 1, fields[line_num].length()).trim();
        } catch (Exception e) {
            return "error: " + name + "[" + line_num + "]";
        }
    }

    public String[] getLines(String name) {
        try {
            if (name == null) throw new NullPointerException("key is null");
            
            // Returns the stored array itself, so a caller's changes alter later lookups.
            if (sections.get(name) == null) return new String[] {"null: " + name};
            else return (String[]) sections.get(name);
        } catch (Exception e) {
            return new String[] {"error: " + name};
        }
    }
}
