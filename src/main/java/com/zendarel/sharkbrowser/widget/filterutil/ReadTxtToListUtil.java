/*
 * Reads a UTF-8 text file line by line into a list of strings, dropping empty lines and lines that
 * start with the marker prefix tested in the loop. Read errors are printed, and whatever lines
 * were gathered up to that point are returned.
 */
package com.zendarel.sharkbrowser.widget.filterutil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class ReadTxtToListUtil {

    //filePath  文本存储地址
    public static List<String> getFileContent(String filePath) {
        // This list is returned even on failure, so a missing file yields an empty list rather
        // than an exception.
        List<String> strLines = new ArrayList<>();

        File file = new File(filePath);

        BufferedReader in = null;
        InputStreamReader read = null;
        try {
            read = new InputStreamReader(new FileInputStream(file), "utf-8");
            in = new BufferedReader(read);
            String line = null;
            while ((line = in.readLine()) != null) {
                // Every other line is kept exactly as read, including any leading or trailing
                // whitespace.
                if (!line.startsWith("|@") && !line.isEmpty()) {
                    strLines.add(line);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (read != null) {
                try {
                    read.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return strLines;
    }
}
