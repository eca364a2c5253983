package com.briterex.myet8;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a FlashGame XML document into a FlashGameClass. Only a "preload" action reads sentences.
 * The parser works without namespaces, so ns stays null in every require call.
 */
public class FlashGameXML {
	
	// We don't use namespaces
    private static final String ns = null;
    
    // Flash game xml strings
    //******************************
    // tags
    public static final String TAG_FLASHGAME = "FlashGame";
    public static final String TAG_ACTION = "Action";
    public static final String TAG_SENTENCES = "Sentences";
    public static final String TAG_SENTENCE = "Sentence";
    // attributes
    public static final String ATTRIBUTE_URL = "Url";
    public static final String ATTRIBUTE_URL_UPPER = "URL";
    public static final String ATTRIBUTE_URLPREFIX = "UrlPrefix";
    public static final String ATTRIBUTE_FILE_PREFIX = "FilePrefix";
    public static final String ATTRIBUTE_FILE = "File";
    public static final String ATTRIBUTE_INDEX = "Index";
    public static final String ATTRIBUTE_LINEIDX = "LineIdx";
    public static final String ATTRIBUTE_WORDIDX = "WordIdx";
    public static final String ATTRIBUTE_LANGUAGE = "Lang";
    public static final String ATTRIBUTE_OWVURL = "OWVUrl";
    public static final String ATTRIBUTE_SPEED  = "Speed";  // OWV speed
    public static final String ATTRIBUTE_SPEEDFACTOR = "SpeedFactor";
    public static final String ATTRIBUTE_APSESSIONID = "APSessionID";
    // attributes (new format owv/s)
    public static final String ATTRIBUTE_EXT_LOWER = "ext";
    public static final String ATTRIBUTE_OWV_EXT_LOWER = "owv";
    public static final String ATTRIBUTE_OWVS_EXT_LOWER = "owvs";
    public static final String ATTRIBUTE_OWVS_URL_LOWER = "owvurl";
    public static final String ATTRIBUTE_OWV_INDEX_START_LOWER = "idxs";
    public static final String ATTRIBUTE_OWV_INDEX_END_LOWER = "idxe";
    
    // actions
    public static final String ACTION_PRELOAD = "preload";

    public FlashGameXML(){
    	
    }
    
	/******************************************************
     * 
     * Holding flash game information
     *
     ******************************************************/
    public static class FlashGameClass {
    	/**
    	 * When the Action attribute is present, this holds every root attribute, including Action
    	 * itself.
    	 */
    	public final Map<String,String> dictAttributes;  // Attributes are name-value pairs
    	public final String action;
    	public final ArrayList<Sentence> sentences;      // List of sentences
        public final String owvsUrl;                     // New structure holding url for owvs file
        public final String sentencesUrlPrefix;          // New structure holding UrlPrefix if exist
        public final String sentencesExt;                // New structure holding extension that might differs
                                                          // from standard <owv>
    	
    	private FlashGameClass(Map<String,String> attributes,
                               List<Sentence> sentences,
                               String OWVSUrl,
                               String sentencesUrlPrefix,
                               String sentencesExt){
    		// Fields are filled only when the root had an Action attribute. Otherwise every field,
    		// dictAttributes included, is left null.
    		if (attributes.containsKey(TAG_ACTION)){
                this.action = attributes.get(TAG_ACTION);
                if (attributes != null) {
                    // copy the content of attributes to a dictionary
                    this.dictAttributes = new HashMap<String, String>(attributes);
                } else {
                    this.dictAttributes = null;
                }
                if (sentences != null) {
                    // The list is copied, so later changes to the caller's list do not change this
                    // object. The Sentence objects themselves are shared.
                    this.sentences = new ArrayList<Sentence>(sentences);
                } else {
                    this.sentences = null;
                }
                if (OWVSUrl != null){
                    this.owvsUrl = OWVSUrl;
                } else {
                    this.owvsUrl = null;
                }
                if (sentencesUrlPrefix != null) {
                    this.sentencesUrlPrefix = sentencesUrlPrefix;
                } else {
                    this.sentencesUrlPrefix = null;
                }
                if (sentencesExt != null) {
                    this.sentencesExt = sentencesExt;
                } else {
                    this.sentencesExt = null;
                }
    		} else {
                this.action = null;
                this.dictAttributes  = null;
                this.sentences = null;
                this.owvsUrl = null;
                this.sentencesUrlPrefix = null;
                this.sentencesExt = null;
            }
    	}
    	public String getAction(){
    		return this.action;
    	}
    	public String getAttribute(String inKey) {
    		if(dictAttributes.containsKey(inKey) ){
    			return dictAttributes.get(inKey);
    		}else {
    			return null;
    		}
    	}
    	public List<Sentence> getSentences(){
    		return this.sentences;
    	}
    	/**
    	 * Returns null, not an empty array, when there are no sentences. Otherwise it gives one
    	 * OWV url per sentence, in document order.
    	 */
    	public String[] getStrSentences(){
    		String[] strSenArray = null;
    		if (sentences != null && sentences.size() > 0){
    			strSenArray = new String [sentences.size()];
   				for (int i  = 0; i < sentences.size(); i++){
    				strSenArray[i] = sentences.get(i).strOWVUrl; 
   				}
    		}
    		return strSenArray;
    	}
        public void debugPrint() {
            String StrAttributes, StrSentences;
            StrAttributes  = StrSentences = "";
            Set<String> set = this.dictAttributes.keySet();
            String [] arrKeys = set.toArray(new String[]{});
            for (String key: arrKeys ){
                StrAttributes += key + " : " + this.dictAttributes.get(key) + ", ";
            }
            if(this.sentences != null){
                Sentence sen;
                for (int i = 0; i < this.sentences.size(); i++) {
                    sen = this.sentences.get(i);
                    if (sen != null){
                        StrSentences += sen.strIndex + ": " + sen.strOWVUrl + "\n";
                    }
                }
            } else {
                Log.i("FlashGameXML", "debug: sentences = null");
            }
            Log.i("FlashGameXML", "Debug print Flash Game XML object:\nAction = "+ this.action + "\n"
                              + StrAttributes + "\n"
                              + StrSentences );
        }
    }

    /*********************************************************
     * 
     * The definition of a sentence
     *
     *********************************************************/
    public static class Sentence {
    	public final String strOWVUrl;    // the url string of the sound
    	public final String strIndex;       // index is available for new owvs format
        public final String strUrlPrefix;   // url prefix for new owv format available in the root element <Sentences > tag
        /**
         * Both indexes are -1 when the idxs/idxe attributes were absent.
         */
        public final int startIndex;   // index is available for new owvs format
        public final int endIndex;   // index is available for new owvs format
    	/**
    	 * Sentences built here always carry -1 for both indexes.
    	 */
    	private Sentence(String strIndex, String strOWVUrl, String strUrlPrefix) {
    		this.strIndex = strIndex;
            this.strOWVUrl = strOWVUrl;
            this.strUrlPrefix = strUrlPrefix;
            this.startIndex = -1;
            this.endIndex = -1;
    	}

        private Sentence(String strIndex, String strOWVUrl, String strUrlPrefix, int startIdx, int endIdx){
            this.strIndex = strIndex;
            this.strOWVUrl = strOWVUrl;
            this.strUrlPrefix = strUrlPrefix;
            this.startIndex = startIdx;
            this.endIndex = endIdx;
        }

    	public String toString() {
    		String strRet = "";
    		// index is available for new format of owvs
    		if (strIndex != null)
    			strRet += "index = " + strIndex;
    		strRet += ", OWVUrl = " + strOWVUrl;
    		// prefix is available for new format of sentence with index defined
    		if (strUrlPrefix != null)
    			strRet += ", urlPrefix = " + strUrlPrefix;
            strRet += ", startIdx = " + startIndex;
            strRet += ", endIdx = " + endIndex;
    		return strRet;
    		}
    }


    /******************************************************
     * 
     * Parse function for parsing the FlashGameXML
     *
     *****************************************************/
    public FlashGameClass parse(InputStream in) throws XmlPullParserException, IOException {
        // The stream is closed in every case, including when parsing throws. A null encoding lets
        // the parser detect it from the document.
        try {
        	XmlPullParser parser = Xml.newPullParser();
        	parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
    		// Moves past the prolog and whitespace onto the root start tag, which readFlashGame
    		// requires.
    		parser.nextTag();
            return readFlashGame(parser);
        } finally {
            in.close();
        }
    }

    // Parses the contents of a FlashGame table. If it encounters
    // a Sentences or Sentence tag, hands them off to their respective "read" methods for processing.
    // Otherwise, skips the tag.
    private FlashGameClass readFlashGame(XmlPullParser parser) throws  IOException, XmlPullParserException {
        // The root element must be FlashGame, or require throws XmlPullParserException.
        parser.require(XmlPullParser.START_TAG, ns, TAG_FLASHGAME);
        String name = parser.getName();
        boolean blnAction = false;
        String action = "";
        // Read the flashgame tag to find action
        int attrCount = parser.getAttributeCount();
        Map<String,String> dictAttributes = new HashMap<String,String>();
        String attrName,attrValue;
        for (int i = 0; i < attrCount; i++){
        	attrName = parser.getAttributeName(i);
        	attrValue = parser.getAttributeValue(i);
        	// The Action name is matched case-sensitively, but its value is compared
        	// case-insensitively below.
        	if (attrName.equals(TAG_ACTION)){
        		blnAction = true;
        		action = attrValue;
        	} 
    		dictAttributes.put(attrName, attrValue);
        }
        // Starts by looking for the Sentences tag to get all action attributes
        List<Sentence> sentences = null;

        // new additional string value to hold the owv url for the combined days/sec owvs file
        String strOWVSUrl = null;
        String sentencesUrlPrefix = null;
        // Stays "" when the Sentences tag has no ext attribute.
        String sentencesExt = "";
        if (blnAction) {   // if Action is indeed detected
        	// Any action other than preload yields an object whose sentences list is null.
        	if (action.toLowerCase().equals(ACTION_PRELOAD)){
        		parser.nextTag();
                // The first child of the root must be Sentences, or require throws.
                parser.require(XmlPullParser.START_TAG, ns, TAG_SENTENCES);
        		name = parser.getName(); // should be Sentences
        		if (name.equals(TAG_SENTENCES)){
        			// get the attributes from Sentences tag
        			// 1/ UrlPrefix
        			// 2/ in-tag url for whole file
        		int nlen = parser.getAttributeCount();
        		for (int i = 0; i < nlen; i++){
        			attrName = parser.getAttributeName(i);
                    // ext and UrlPrefix are matched case-insensitively. Other attributes on
                    // Sentences are ignored.
                    if (attrName.equalsIgnoreCase(ATTRIBUTE_EXT_LOWER)){
                        sentencesExt = parser.getAttributeValue(i);
                        if (sentencesExt.equalsIgnoreCase(ATTRIBUTE_OWVS_EXT_LOWER)){
                            // new owvs format
                        }
                    } else if (attrName.equalsIgnoreCase(ATTRIBUTE_URLPREFIX)){
                        sentencesUrlPrefix = parser.getAttributeValue(i);
                    }
        		}
        		// let's throw in all sentences
                sentences = new ArrayList<Sentence>();
                // Each readSentence leaves the parser on that Sentence's end tag. nextTag then
                // lands on the next Sentence start or on the Sentences end tag, which ends the
                // loop. A child that is not a Sentence makes require throw.
                parser.nextTag();
                // continue looking for sentence tag in flashGame list
                while (parser.getEventType() != XmlPullParser.END_TAG) {
                    Sentence sentence = readSentence(parser);
                    if (sentence != null) sentences.add(sentence);
                    parser.nextTag();
                }
        		} else {
                    skip(parser);
        		}
            }
        }
    	return new FlashGameClass(dictAttributes, sentences, strOWVSUrl, sentencesUrlPrefix, sentencesExt);
        
    }
    
    // Parses the contents of a Sentence tag
    private Sentence readSentence(XmlPullParser parser) throws  IOException, XmlPullParserException {
    	// Index is matched case-sensitively, while OWVUrl, UrlPrefix, idxs and idxe are matched
    	// case-insensitively. The UrlPrefix here is the one on the Sentence tag, not the one on
    	// Sentences.
    	parser.require(XmlPullParser.START_TAG, ns, TAG_SENTENCE);
    	String name;
        name = parser.getName();

        String index, OWVUrl, strUrlPrefix;
        int startIdx, endIdx;
        index = OWVUrl = strUrlPrefix = null;
        startIdx = endIdx = -1;

        if (name.equals(TAG_SENTENCE)){
    		int nlen = parser.getAttributeCount();
    		String attrName, attrValue;
    		for (int i = 0; i < nlen; i++){
    			attrName = parser.getAttributeName(i);
    			attrValue = parser.getAttributeValue(i);
    			if (attrName.equals(ATTRIBUTE_INDEX)){
    				index = attrValue;
    			} else if (attrName.equalsIgnoreCase(ATTRIBUTE_OWVURL)){
					 OWVUrl = attrValue;
                } else if (attrName.equalsIgnoreCase(ATTRIBUTE_URLPREFIX)){
                    strUrlPrefix = attrValue;
                } else if (attrName.equalsIgnoreCase(ATTRIBUTE_OWV_INDEX_START_LOWER)){
                    // A non-numeric idxs or idxe throws NumberFormatException out of parse. When
                    // absent, the value stays -1.
                    startIdx = Integer.parseInt(attrValue);
                } else if (attrName.equalsIgnoreCase(ATTRIBUTE_OWV_INDEX_END_LOWER)){
                    endIdx = Integer.parseInt(attrValue);
                }
    		}
    	}
    	// A Sentence without OWVUrl yields null, which the caller leaves out of the list.
    	Sentence sentence = null;
    	if (OWVUrl != null) {
            sentence = new Sentence(index, OWVUrl, strUrlPrefix, startIdx, endIdx);
    	}
        // Moves to this Sentence's end tag. This only works for empty Sentence elements or ones
        // holding only whitespace.
        parser.nextTag();
        return sentence;
    }

    /**
     * Consumes one event even when it is not text, and returns "" in that case.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
    	String result = "";
    	if(parser.next() == XmlPullParser.TEXT){
    		result = parser.getText();
    		parser.nextTag();
    	}
    	return result;
    }

    // skip unknown tags defensively
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Must start on a start tag. It returns after consuming the matching end tag. For
        // <a><b/></a>, depth goes 1, 2, 1, 0.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
     }
    // Function to handle popular special character Escape & in the url
    public static String EscapeAndCharacter(String str){
    	String strRet = "";
    	String [] strArray = str.split("&amp;");
    	for(int i = 0; i < strArray.length; i++){
    		String [] parts = strArray[i].split("&");
    		for (int j = 0; j < parts.length; j++) {
    			strRet += parts[j] + "&amp;";
    		}
    	}
    	// Without this check, an input such as "&amp;" splits into no pieces, and cutting 5
    	// characters from "" would throw.
    	if (strRet.length() >= 5){
    		return strRet.substring(0, strRet.length() - 5); // remove the last &amp;
    	} else {
    		return strRet;
    	}
    }
}
