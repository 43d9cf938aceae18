/*
 * Receives SAX parse callbacks for XMLConfigReader and logs each one through XMLConfigReader.write
 * with its severity label, the reported line number and the parser's message.
 */
package zaldenor.servlet;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

    class XMLConfigReaderErrHandler implements ErrorHandler {
        public XMLConfigReaderErrHandler() {
             super();
        }
        /**
         * Returning normally instead of throwing lets the parser carry on after a recoverable
         * error, so several problems can be logged in one parse.
         */
        public void error(SAXParseException exception)
        {
            XMLConfigReader.write(new StringBuffer().append("XML Configuration File Parsing Error(error)\n").
                                            append(exception.getLineNumber()).append(" : ").
                                            append(exception.getMessage()).toString());
        }
        public void fatalError(SAXParseException exception)
        {
            XMLConfigReader.write(new StringBuffer().append("XML Configuration File Parsing Error(fatal error)\n").
                                            append(exception.getLineNumber()).append(" : ").
                                            append(exception.getMessage()).toString());
        }
        public void warning(SAXParseException exception)
        {
            XMLConfigReader.write(new StringBuffer().append("XML Configuration File Parsing Error(warning)\n").
                                            append(exception.getLineNumber()).append(" : ").
                                            append(exception.getMessage()).toString());
        }
    }
