package com.ralrerix.android.utils;

import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * helper class that reads asset and stream contents as strings
 *
 */
public class RawAssetReader {

  /**
   * Read the content of an asset file and return it as a string.
   * @param mgr the resource manager from Context.getResources()
   * @param path the asset path
   * @return the string of the file contents, or an empty string if the asset cannot be read
   */
  public static String readStringAssetRaw(Resources mgr, String path){
    
    String result = "";
    try{
      AssetManager assMgr = mgr.getAssets();

      try (InputStream inputStream = assMgr.open(path)) {
        result = readStringRaw( inputStream);
      }
    }catch(IOException ex){

    }
    // Read failures are swallowed, so an unreadable asset looks the same as an empty one.
    return result;
  }

  /**
   * Lines are joined with "\n", so CRLF endings become LF and a trailing newline is dropped:
   * "a\nb\n" reads as "a\nb". The stream is closed when done.
   */
  public static String readStringRaw(InputStream in){

    StringBuilder sb = new StringBuilder();

    Scanner scan = new Scanner( in);
    long num = 0;
    while(scan.hasNextLine()){
      num++;
      if(num != 1)
        sb.append("\n");
      sb.append(scan.nextLine());
    }
    scan.close();
    return sb.toString();
  }
}
