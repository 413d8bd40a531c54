/*
 * Regenerates the TokenDef source by applying an XSLT stylesheet to a symbol XML file and writing
 * the result over the Java file. Paths are relative to the working directory, so it has to run
 * from the directory that holds src.
 */
package com.galtarel.mak.fom.parser.tokens;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class GenTokenSym {
        public static void main(String[] args) {
                transform();
        }

        /**
         * Any failure, such as a missing input file or a stylesheet error, is only printed. The
         * output file is opened, and so emptied, before sym.xml is opened.
         */
        public static void transform () {
                try {
                        GenTokenSym.class.getClassLoader();
                        InputStream xsl = new BufferedInputStream(new FileInputStream
                                (new File("src/com/galtarel/mak/fom/parser/tokens/genSym.xslt")));
                        OutputStream out = new BufferedOutputStream(new FileOutputStream
                                (new File("src/com/galtarel/mak/fom/parser/tokens/TokenDef.java")));
                        InputStream in = new BufferedInputStream(new FileInputStream
                                (new File("src/com/galtarel/mak/fom/parser/tokens/sym.xml")));
                        TransformerFactory tFactory = TransformerFactory.newInstance();
                        // The stylesheet is compiled first; transform then reads sym.xml and
                        // writes straight into the output stream.
                        Transformer transformer = tFactory.newTransformer(new StreamSource(xsl));
                        transformer.transform(new StreamSource(in), new StreamResult(out));
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }

}
