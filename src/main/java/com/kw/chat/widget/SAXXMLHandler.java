/*
 * Fills the given TPokoj from a chat-room XML feed. Text collected since the latest start tag
 * becomes the room name, the description, or a new line item for each message whose id the room
 * does not yet hold. Element names are matched by substring of localName, so the parser must be
 * namespace-aware. Once the document ends, it repaints the widget through WidgetService.
 */
package com.kw.chat.widget;

import com.kw.chat.entries.LineItem;
import com.kw.chat.entries.TPokoj;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXXMLHandler extends DefaultHandler{
	private String id;
	private String time;
	private String user;
	private TPokoj dialog;
	private String strTextV = "";
	private String strText = "";

	public SAXXMLHandler(TPokoj dialog) {
		this.dialog = dialog;				
	} 



	@Override 
	public void characters(char[] ch, int start, int length) 		throws SAXException { 
		String strCharacters = new String(ch, start, length); 
		
		strTextV = strTextV + strCharacters;
		strText = strText + strCharacters;
	}

	@Override 
	public void endDocument() throws SAXException { 
		strTextV = strTextV + "\n--Koniec dokumentu--";
		WidgetService.showChatRoom ();
	} 

	@Override 
	public void endElement(String uri, String localName, String qName) 		throws SAXException { 
		super.endElement(uri, localName, qName); 



		if (localName.indexOf ("czatroom")>-1) {
			dialog.name = strText;
		}
		if (localName.indexOf ("description")>-1) { 
			dialog.description = strText;
		}
		if (localName.indexOf ("message")>-1) {
			// Messages already in the room are skipped, so reparsing the same log on each timer
			// tick only appends new ids.
			if (!dialog.containsId (id)) {			
				LineItem linia = new LineItem ();
				linia.id = id;
				linia.time = time;
				linia.user = user;
				linia.data = strText;
				dialog.lines.add (linia);		
			}
		}

	} 

	@Override 
	public void startDocument() throws SAXException { 
		super.startDocument(); 
		strText = ""; 
		strTextV = strTextV + "\n--Pocz\ufffdtek dokumentu--\n"; 

	} 

	@Override 
	public void startElement(String uri, String localName, String qName, 		Attributes attributes) throws SAXException { 
		super.startElement(uri, localName, qName, attributes); 
		// Reset on every start tag, so at an end tag strText holds only the text since the most
		// recent start tag.
		strText = "";

		if (localName.indexOf ("message")>-1) {  
			id = attributes.getValue (uri, "id");
			time= attributes.getValue (uri, "time");
			user= attributes.getValue (uri, "user");
		}
	}
}
