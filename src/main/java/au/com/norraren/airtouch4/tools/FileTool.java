package au.com.norraren.airtouch4.tools;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Class for FILE Operation
 */
public class FileTool
{
	/** File Reader Buffer */
	private File			mReadFile;
	private BufferedReader	mReadBuf;
	
	/** Root Directory Path */
	private String mAppRootPath = null;
	
	/**
	 * @param context Context
	 */
	public FileTool(Context context)
	{
		// With no external files directory, the root is empty and every path below is used exactly
		// as the caller gives it.
		File path = context.getExternalFilesDir(null);
		if (path != null) {
			mAppRootPath = path.getPath();
		} else {
			mAppRootPath = "";
		}
	}
	
	/**
	 * Create File
	 * @param filePath File Path
	 * @return Created File Object
	 * @throws IOException IOException
	 */
	public File createFile(String filePath) throws IOException{
		// The root and path are joined with no separator, so filePath must start with one. An
		// existing file is returned unchanged.
		File myFile = new File(mAppRootPath + filePath);
		myFile.createNewFile();
		return myFile;
	}
	
	/**
	 * Create Directory
	 * @param dir Directory Path
	 * @return Created Directory Object
	 */
	public File createDir(String dir){
		File myDir = new File(mAppRootPath + dir);
		// mkdir creates only the last level, so the parent must already exist.
		myDir.mkdir();
		return myDir;
	}

	/**
	 * Check File Exist
	 * @param fileName File Path
	 * @return True:Exist  False:Unexist
	 */
	public boolean isFileExist(String fileName){
		File myFile = new File(mAppRootPath + fileName);
		return myFile.exists();
	}

	/**
	 * Write Content to File
	 * @param filePath File Path
	 * @param content Content for writing
	 */
	public void writeToFile(String filePath, String content) {
		try {
			// FileWriter replaces existing contents. A null content leaves an empty file. Errors
			// are only printed.
			FileWriter fwrite = new FileWriter(mAppRootPath + filePath);
			fwrite.write(content == null ? "" : content);
			fwrite.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Read Content From File(Max 2 Lines)
	 * @param filePath	file path
	 * @return Content
	 */
	public String readFromFile(String filePath) {
		// Returns at most the first two lines, joined by CRLF. An empty file or any error gives
		// "".
		String content = "";
		try {
			File myRFile = new File(mAppRootPath + filePath);
			BufferedReader myFileReader = new BufferedReader(new InputStreamReader(
					new FileInputStream(myRFile)));

			content = myFileReader.readLine();
			if (content == null) {
				myFileReader.close();
				return "";
			}
			
			String fileContent = myFileReader.readLine();
			if (fileContent != null) {
				content += "\r\n" + fileContent;
			}
			myFileReader.close();
		} catch (Exception e) {
		}
		return content;
	}

	/**
	 * Read Content From File
	 * @param filePath file path
	 */
	public void startReadFile(String filePath) {
		try {
			mReadFile = new File(mAppRootPath + filePath);
			mReadBuf = new BufferedReader(new InputStreamReader(
					new FileInputStream(mReadFile)));
		} catch (Exception e) {
		}
	}

	/**
	 * Read Line
	 * @return a line 
	 */
	public String readNextLine() {
		String nextLine = null;
	
		try {
			// Returns null at end of file, on a read error, or when no reader is open.
			nextLine = mReadBuf.readLine();
		} catch (Exception e) {
		}
		return nextLine;
	}

	/**
	 * Read End
	 */
	public void endReadFile() {
		try {
			if (mReadBuf != null) {
				mReadBuf.close();
			}
		} catch (Exception e) {
		}
		// Clearing both fields makes endReadFile safe to call repeatedly.
		mReadFile = null;
		mReadBuf = null;
	}
}
