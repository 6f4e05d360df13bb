// Stand-in for the maker's RtfEditorKit, whose library no registry serves. The JDK's
// RTFEditorKit does the real reading and writing of RTF; this class adds nothing to it.
package ih.soft.api.text.rtf;

import javax.swing.text.rtf.RTFEditorKit;

public class RtfEditorKit extends RTFEditorKit
{
}
