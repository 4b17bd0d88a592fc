/*
 * Collects text from an XML feed into string fields as the SAX parser pushes events to it. The
 * mode flag given to the constructor decides which elements matter: the ad mode keeps
 * "description" and "guid" text, and the click mode keeps "code" and "link" text. After parsing,
 * the caller reads the results through the getters.
 */
package cn.solrelin.adsystem;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RssKeywordParser extends DefaultHandler {
	private int iFlag;
	private String sAdData = "";
	private String sCode = "";
	private int iClick;
	/**
	 * Raw text of the "code" element, gathered across chunks and turned into iClick only when that
	 * element ends.
	 */
	private String sClick = "";
	private String sLink = "";
	
	/**
	 * Local name of the element whose text is being read, or "" outside one, so text between a
	 * child's end tag and its parent's end tag is not collected.
	 */
	private String sCurTag;
	
	public RssKeywordParser() {
		
	}

	public RssKeywordParser(int iFlag) {
		this.iFlag = iFlag;
	}
	
	public String getAdData() {
		return sAdData;
	}
	
	public int getClick() {
		return iClick;
	}
	
	public String getCode() {
		return sCode;
	}
	
	public String getLink() {
		return sLink;
	}
	
	public void startDocument() throws SAXException {
		sCurTag = "";
	}
	
	public void endDocument() throws SAXException {

	}
	
	public void startElement(String namespaceURI, String localName, String qName, 
			Attributes atts) throws SAXException {
		// Holds a value only if the parser is namespace aware, which loadData sets.
		sCurTag = localName;
	}
	
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		// For example, "<code> 2 </code>" leaves sClick as " 2 ", which is trimmed to "2", so
		// iClick becomes 2. Blank text leaves iClick at 0.
		if(sCurTag.equals("code") && sClick.trim().length() > 0) {
			iClick = Integer.valueOf(sClick.trim());
		}
		sCurTag = "";
	}
	
	/**
	 * A parser may split one text node over several calls, so each branch appends with += rather
	 * than assigning.
	 */
	public void characters(char[] ch, int start, int length) {
		if(iFlag == SolrelinAdSystem.FLAG_LOAD_AD) {
			if(sCurTag.equals("description")) {
				String sTmp = new String(ch, start, length);
				sAdData += sTmp;
			}
			else if(sCurTag.equals("guid")) {
				sCode += new String(ch, start, length);			
			}			
		}
		else if(iFlag == SolrelinAdSystem.FLAG_GET_CLICKINFO) {
			if(sCurTag.equals("code")) {
				sClick += new String(ch, start, length);
			}
			else if(sCurTag.equals("link")) {
				sLink += new String(ch, start, length);			
			}
		}
    }
}
