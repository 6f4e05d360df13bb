/*
 * Writes a Story to a file either as HTML or as RTF. exportHtml builds a page header from the
 * story's metadata and canvas colour, appends each box's own HTML, and sets the application title
 * from the file name while it writes. exportRtf copies every text box, character by character with
 * its attributes, into one styled document, puts a text marker in place of each image box, writes
 * the document as RTF, and then swaps each marker for that image's RTF. Both methods report
 * progress per box.
 */
package ih.soft.app.gdmat;

import ih.soft.api.text.rtf.RtfEditorKit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyledDocument;

public final class DocumentExporter
{
	DocumentExporter() {}

	public static void exportHtml(File f, Story s) throws IOException
	{
		String title = null;
		// Only a trailing ".html" is removed, in any case, so "Report.HTML" gives the title
		// "Report".
		if((title = f.getName()).toLowerCase().endsWith(".html"))
		{
			title = title.substring(0, title.toLowerCase().lastIndexOf(".html"));
		}
		if(title == null)
		{
			title = "" + System.currentTimeMillis();
		}
		GdMatApp.setTitle(title);
		FileOutputStream os = null;
		StringBuffer sb = new StringBuffer();
		try
		{
			os = new FileOutputStream(f);
			title = s.title;
			// The page title uses the story title and falls back to the application name followed
			// by " Export" when that title is null or empty.
			if(title == null || title.equals("")) title = GdMatApp.getAppName() + " Export";
			sb.append(
					"<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\r\n" +
							"<html>\r\n" +
							"<head>\r\n"+
							"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + System.getProperty("file.encoding").toUpperCase() + "\" />\r\n" +
							(s.title != null ? "<meta http-equiv=\"Story-Title\" content=\""+escapeHtml(s.title)+"\" />\r\n" : "") +
							(s.author != null ? "<meta http-equiv=\"Story-Author\" content=\""+escapeHtml(s.author)+"\" />\r\n" : "") +
							(s.description != null ? "<meta http-equiv=\"Story-Description\" content=\""+escapeHtml(s.description)+"\" />\r\n" : "") +
							"<title>" + escapeHtml(title) + "</title>\r\n" +
							"</head>\r\n" +
							"\r\n" +
							"<body style=\"background-color: " + GdMatApp.colorToHex(s.canvas.getBackground()) + ";\">\r\n"
							);
			EditorBox[] bx = s.getEditorBoxes();
			for(int i = 0; i < s.boxes.size(); i++)
			{
				sb.append(bx[i].toHtml(f.getParentFile()));
				s.fireProgress("PROGRESS", Integer.valueOf(-1), Integer.valueOf(100*(i+1)/bx.length));
			}
			sb.append("\r\n</body>\r\n</html>");
			// The bytes use the platform default charset, which is also the charset named in the
			// page's Content-Type meta tag.
			os.write(sb.toString().getBytes());
			os.flush(); os.close();
		}
		finally
		{
			try {os.flush();os.close();}catch (Exception e){}
			GdMatApp.setTitle("");
		}
	}

	static String escapeHtml(String str)
	{
		// Escapes the five HTML-special characters, so a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;;
		// str must be non-null because str.length() is called on it.
		StringBuilder out = new StringBuilder(str.length());
		for(int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch(c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	public static void exportRtf(File f, Story s) throws IOException, BadLocationException
	{
		EditorBox[] bx = null;
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		FileOutputStream fos = null;
		try
		{
			// The system property chooses between a ruled separator line and a blank gap between
			// boxes.
			boolean lineDivision = Boolean.parseBoolean(System.getProperty("ih.soft.api.gdmat.app.box.data.put.line"));
			bx = s.getEditorBoxes();
			Vector<ImageEditorBox> list = new Vector<ImageEditorBox>();
			StyledDocument doc = new DefaultStyledDocument(), d1 = null;
			int pos = 0; StyledDocument doc1 = null;
			for(int i = 0; i < bx.length; i++)
			{
				if(bx[i] instanceof ImageEditorBox)
				{
					// Placeholder text, replaced by the image's RTF once the document is written.
					d1 = new DefaultStyledDocument();
					d1.insertString(0,
							"[*-**_[~!!!!!!ImageEditorBox-" + bx[i].getId() + "!!!!!!~]_**-*]",
							null
							);
					if(lineDivision)
					{
						d1.insertString(d1.getLength(), "\r\n\r\n________________________________________________________________\r\n\r\n", null);
					}
					else d1.insertString(d1.getLength(), "\r\n\r\n", null);
					doc.insertString(pos, d1.getText(0, d1.getLength()), null);
					pos += d1.getLength();
					list.add((ImageEditorBox) bx[i]);
				}
				else
				{
					d1 = new DefaultStyledDocument();
					doc1 = (StyledDocument) bx[i].getTextComponent().getDocument();
					d1.insertString(0, doc1.getText(0, doc1.getLength()), null);
					// Character, paragraph and logical styles are copied one position at a time,
					// because insertString carried only the plain text.
					for(int k = 0; k < doc1.getLength(); k++)
					{
						d1.setLogicalStyle(k, doc1.getLogicalStyle(k));
						d1.setCharacterAttributes(k, 1, doc1.getCharacterElement(k).getAttributes(), false);
						d1.setParagraphAttributes(k, 1, doc1.getParagraphElement(k).getAttributes(), false);
					}
					if(lineDivision)
					{
						d1.insertString(d1.getLength(), "\r\n\r\n________________________________________________________________\r\n\r\n", null);
					}
					else d1.insertString(d1.getLength(), "\r\n\r\n", null);
					// Each box is placed at offset pos: a first box of 10 characters plus its
					// 4-character gap moves pos to 14, and the attribute copy below is shifted by
					// the same offset.
					doc.insertString(pos, d1.getText(0, d1.getLength()), null);
					for(int k = 0; k < d1.getLength(); k++)
					{
						doc.setLogicalStyle(pos + k, d1.getLogicalStyle(k));
						doc.setCharacterAttributes(pos + k, 1, d1.getCharacterElement(k).getAttributes(), false);
						doc.setParagraphAttributes(pos + k, 1, d1.getParagraphElement(k).getAttributes(), false);
					}
					pos += d1.getLength();
				}
				s.fireProgress("PROGRESS", Integer.valueOf(-1), Integer.valueOf(100*(i+1)/bx.length));
			}
			(new RtfEditorKit()).write(bas, doc, 0, doc.getLength());
			bas.flush();
			bas.close();
			String rtf = new String(bas.toByteArray());
			String marker = null;
			int index = 0;
			for(int i = 0; i < list.size(); i++)
			{
				marker = "[*-**_[~!!!!!!ImageEditorBox-" + list.get(i).getId() + "!!!!!!~]_**-*]";
				index = rtf.indexOf(marker);
				// indexOf finds the first copy of the marker; the box id inside the marker makes
				// each marker unique, so every image replaces only its own placeholder.
				rtf = rtf.substring(0, index) + list.get(i).getRtfImage() + rtf.substring(index + marker.length());
			}
			fos = new FileOutputStream(f);
			fos.write(rtf.getBytes());
			fos.flush();
			fos.close();
		}
		finally
		{
			try
			{
				bas.flush();
				bas.close();
				if(fos != null) fos.close();
			}
			catch (Exception e){}
		}
	}
}
