/*
 * Parses an XML configuration file into a DOM document and picks the document's first element
 * child as the root node that readers navigate from. Construction never throws: parse failures are
 * printed, isLoaded stays false and getRootNode returns null. External entity features are
 * switched off before parsing. A static write method appends timestamped lines to a log file or to
 * standard output, and the validation error handler reports through it.
 */
package zaldenor.servlet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/** 
 * XML 파일에서 설정 정보를 읽어들인다. 
 */
class XMLConfigReader {

    private DocumentBuilderFactory builderFactory;
    private DocumentBuilder        builder;
    private Document               doc;
    private Node                   rootNode;

    private XMLConfigReaderErrHandler  errHandler;
    /**
     * Static and shared by all instances; while it is null, write prints to standard output. When
     * it is set, it is treated as a prefix that the first write completes with the day in yyyyMMdd
     * form and ".log".
     */
    private static String   filename;
    /**
     * Set only once a root element is found, so it also serves as the success flag.
     */
    private boolean initFlag;
    
    /**
     * Class 생성자.
     * @param xmlFile        설정 정보를 기록하고 있는 파일
     * @param isValidating   유효성 검사 모드 사용하려면 true
     */ 
    public XMLConfigReader(File xmlFile, boolean isValidating)
    {
         this.builderFactory = null;
         this.builder        = null;
         this.doc            = null;
         this.rootNode       = null;
         this.errHandler     = null;
         this.initFlag       = false;

         this.builderFactory = DocumentBuilderFactory.newInstance();
         try {	 
             // NoSuchMethodError is swallowed so that a parser implementation lacking one of these
             // setters is still built with its defaults.
             this.builderFactory.setNamespaceAware(false);
             this.builderFactory.setIgnoringElementContentWhitespace(false);
             this.builderFactory.setIgnoringComments(false);
             this.builderFactory.setExpandEntityReferences(false);
             this.builderFactory.setValidating(isValidating);
         }
         catch(NoSuchMethodError e) {
         }
         // 외부 엔티티 사용 금지
         try {
             // A parser that rejects these features throws ParserConfigurationException, which is
             // ignored, and parsing goes ahead with its defaults.
             this.builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
             this.builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         }
         catch(ParserConfigurationException e) {
         }
         catch(NoSuchMethodError e) {
         }
         errHandler = new XMLConfigReaderErrHandler();
         try {
             this.builder = this.builderFactory.newDocumentBuilder();

             // The handler is attached only in validating mode, so only then are parse problems
             // logged through write.
             if(isValidating)
                 this.builder.setErrorHandler(errHandler);
             this.doc = this.builder.parse(xmlFile);
         }
         catch(ParserConfigurationException e) { e.printStackTrace(); }
         catch(SAXException e) { e.printStackTrace(); }
         catch(IOException e) { e.printStackTrace(); }
         catch(Exception e) { e.printStackTrace(); }

         // doc stays null after any parse exception.
         if(this.doc == null)
         {
             return;
         }

         rootNode = this.doc.getFirstChild();
         if(rootNode == null)
         {
             return;
         }
         // 첫 번째 ELEMENT_NODE 를 Root Node 로 사용
         do {
                     // Skips any leading doctype, comments and processing instructions and keeps
                     // the first element; if there is no element, initFlag stays false.
                     if(rootNode.getNodeType() == Node.ELEMENT_NODE) {
                         initFlag = true;

                         return;
                     }

         } while((rootNode = rootNode.getNextSibling()) != null);
    }

    /**
     * @return  XML Document 의 Root Node 를 반환
     */
    public Node getRootNode() {
        return (initFlag) ? rootNode : null;
    }

    public boolean isLoaded() {
        return initFlag;
    }

    public static void write(String data) {
        try {
        Date           curDate = new Date();
        
        // The ".log" suffix check makes this run only once, so the date is fixed at the first
        // write and later days keep appending to the same file.
        if(filename != null && !filename.endsWith(".log")) {
            filename = new StringBuffer().append(filename).
                                          append(new SimpleDateFormat("yyyyMMdd").format(curDate)).
                                          append(".log").toString();
            
        }
        
        // hh in this pattern is a twelve-hour hour field, and the pattern has no AM/PM marker.
        String line = new StringBuffer().append(new SimpleDateFormat("yyyy/MM/dd hh:mm:ss").format(curDate)).
                                  append(" : ").
                                  append(data).toString();
                        
        

        if(filename == null) {
            System.out.println(line);
        }
        else {
            // Opened in append mode and closed after every line.
            PrintWriter out = new PrintWriter(new FileOutputStream(filename, true));
            
            out.write(new StringBuffer().append(line).append("\n").toString());

            out.close();
        }
        
        }
        catch(Exception e) {
            // On any failure, the stack trace and the raw message go to standard error.
            e.printStackTrace();
            System.err.println(data);
        }
        
    }

}
