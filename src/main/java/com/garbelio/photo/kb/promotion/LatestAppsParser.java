/*
 * Downloads a promotion XML from a server path built from string resources and parses it with SAX,
 * collecting each app element into three parallel lists and a oneApp element into separate fields.
 * startElement captures an element's attributes into pending fields, and endElement commits them
 * on the closing tag. Any entry whose market link contains this app's package name is dropped.
 * parseXML drives both steps and throws when the download fails or no entry survives, so callers
 * should read the public lists only after it returns normally.
 */
package com.garbelio.photo.kb.promotion;

import android.content.Context;
import android.util.Log;

import com.garbelio.photo.kb.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class LatestAppsParser extends DefaultHandler 
{
	public interface ILoadImage
	{
		public void onImageLoaded();
	}
	
	private ILoadImage listener;
	
	Context context;
	
	final String SERVER_ADDRESS_PREFIX = "http://promo.example/content/keyboards/";
	String serverXMLLocation = "";
	String serverIntertitialIconLocation = "", oneAppPromoLocation = "";
	
	/**
	 * Counts the entries added to the lists, so after parsing it equals their size.
	 */
	public int sizeOfLists = 0;
	
	public ArrayList<String> appTitles = new ArrayList<String>();
	public ArrayList<String> appIconLinks = new ArrayList<String>();
	public ArrayList<String> appMarketLinks = new ArrayList<String>();		
	
		
	public ArrayList<String> tempAppTitles = new ArrayList<String>();		
	
	/**
	 * Attributes of the app element that is currently open, held until endElement commits them;
	 * missing attributes become empty strings.
	 */
	String icon;
	String marketLink;
	String title;
	
	/**
	 * Holds 1 when the oneApp entry may be used and 0 otherwise; endElement sets it, and a failed
	 * second fetch resets it.
	 */
	public int oneAppExists;
	
	public String onePromoGraphic;
	public String oneMarketLink;
	public String oneTitle;
	
	boolean samePackageNameFound = false;
	boolean stopParse = false;
	
	int refreshPeriod = 0;
	
	public LatestAppsParser(Context context1, int refreshPeriod1)
	{
		oneAppExists = 0;
		
		context = context1;
		
		refreshPeriod = refreshPeriod1;
		
		// Full address of the XML: the prefix, then the directory resource, a separator and the
		// file-name resource.
		serverXMLLocation = SERVER_ADDRESS_PREFIX + 
                context.getString(R.string.cross_promotion_directory) + 
                File.separator +
                context.getString(R.string.cross_promotion_xml);
		
		serverIntertitialIconLocation = SERVER_ADDRESS_PREFIX + 
                context.getString(R.string.cross_promotion_directory) + 
                File.separator;
		
		oneAppPromoLocation =  "";
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException 
	{
		
	}
	
	@Override
	public void startElement(String uri, String localName,
			String qName, Attributes attributes) throws SAXException, NumberFormatException 
	{
		// The comparison ignores case, so tags such as APP or oneapp also match.
		if (qName.equalsIgnoreCase("app")) 
		{
						
			icon = attributes.getValue("gameIconLink") == null ? "" : attributes.getValue("gameIconLink");
			
			marketLink = attributes.getValue("googlePlayLink") == null ? "" : attributes.getValue("googlePlayLink");
			
			title = attributes.getValue("title") == null ? "" : attributes.getValue("title");	
						
		}
		
		if (qName.equalsIgnoreCase("oneApp")) 
		{
						
			onePromoGraphic = attributes.getValue("promoGraphic") == null ? "" : attributes.getValue("promoGraphic");
						
			oneMarketLink = attributes.getValue("googlePlayLink") == null ? "" : attributes.getValue("googlePlayLink");
			
			oneTitle = attributes.getValue("title") == null ? "" : attributes.getValue("title");	
						
		}
		
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException 
	{
		Log.v("XML_TEST_PARSE", "end element>>>>>");
			
		if (qName.equalsIgnoreCase("app"))
		{
			
			Log.v("XML_TEST_PARSE", "</app>");
			
			// Entries promoting this same package are skipped. For example, if the package name is
			// a.b and the link ends in id=a.b, the entry is not added and only
			// samePackageNameFound records it.
			if(!marketLink.toLowerCase().contains(context.getPackageName().toLowerCase()))
			{
			
				appTitles.add(title);
				appIconLinks.add(icon);
				appMarketLinks.add(marketLink);
				
				sizeOfLists++;
			}
			else
			{
				samePackageNameFound = true;
			}
		}
		else if (qName.equalsIgnoreCase("oneApp"))
		{	
			// The same self-check applies to the single promo, whose fields are kept either way;
			// only the flag says whether to use them.
			if(!oneMarketLink.toLowerCase().contains(context.getPackageName().toLowerCase()))
			{
				oneAppExists = 1;
			}
			else oneAppExists = 0;
		}
					
	}

	/**
	 * Synchronized so that two threads cannot parse into the same lists at once; a repeated call
	 * appends again, since the lists are never cleared.
	 */
	public synchronized void parseXML(Context context)throws Exception
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser = factory.newSAXParser();
		
		// ParserAdapter wraps the SAX1 parser so that this handler receives SAX2 callbacks.
		ParserAdapter pa = new ParserAdapter(saxParser.getParser());
		pa.setContentHandler(this); 		
		
		File appFilesDirectory = context.getFilesDir();
		File dir = new File(appFilesDirectory.getAbsolutePath() + File.separator + context.getPackageName());
		if(!dir.exists())
		{
			dir.mkdirs();
		}
		File file = new File(dir, context.getString(R.string.cross_promotion_xml));
		
		Log.v("XML_TEST", "pokusava da pokupi fajl sa servera i da ga snimi");
                
		// Try-with-resources closes the stream, and any network or parse error is rethrown as a
		// plain Exception with no cause attached.
		try (InputStream in = new URL(serverXMLLocation).openStream())
		{
			// preuzima fajl sa servera
			InputSource is_encoding = new InputSource(in);
			is_encoding.setEncoding("UTF-8");
			pa.parse(is_encoding);		        		
		}
		catch(Exception e)        			
		{
			Log.e("XML_TEST", "ne moze da povuce fajl sa neta");
			throw new Exception();
		}
            
		// The oneApp document is parsed by the same handler, so any app elements in it would also
		// append to the lists. A failure here is not fatal and only clears oneAppExists.
		try
		{
			// preuzima fajl sa servera
			InputSource is_encoding1 = new InputSource(new URL(oneAppPromoLocation).openStream());
			is_encoding1.setEncoding("UTF-8");
			pa.parse(is_encoding1);
		}
		catch(Exception e)
		{
		    oneAppExists = 0;
		}

		// Fails when nothing survived filtering; for example, an XML listing only this app leaves
		// sizeOfLists at 0.
		if(sizeOfLists == 0)throw new Exception();
	}
}
