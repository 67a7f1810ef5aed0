package utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import us.codecraft.xsoup.Xsoup;

public class DashboardUtil {

	/**
	 * The enum platformList.
	 */
	public static enum platformList {

		/** The web. */
		Web,

		/** The responsive. */
		Responsive,
		Api
		
	};
	/**
	 * The result values.
	 */
	public static String[] resultValues = new String[15];

	/**
	 * Index layout used by the API branch: 0 environment, 1 pass, 2 fail, 3 total, 4 run date, 8
	 * sprint name.
	 */
	public static String[] apiResultValues = new String[15];
	
	/** The report path. */
	public static String reportPath = System.getProperty("user.dir");
    
    public static String platform= "";
    
    public static String sprintName = "";

    /** False once a report of this run could not be stored; the Reports folder then stays. */
    public static boolean allStored = true;
	
	/**
	 * Move for backup.
	 *
	 * @return true, if successful
	 */
	public static boolean moveForBackup() {
		try {
			File sourceFile = new File(System.getProperty("user.dir")+ File.separator +"Reports");
			File destFile = new File(System.getProperty("user.dir")
					+ File.separator + "OldReports");
			
			// create folder if not exist
			if(!destFile.exists()) {
				destFile.mkdirs();
			}
			// move file to "OldReports" folder
			return sourceFile.renameTo(new File(destFile,sourceFile.getName()));
		} catch (Exception e) {
			//exception intentionally ignored
		}
		return false;
	}
	
	
	/**
	 * Move file for backup.
	 *
	 * @param filename the filename
	 * @return true, if successful
	 */
	public static boolean moveFileForBackup(File filename) {
		try {
		    File destDir = new File(System.getProperty("user.dir") +
				    File.separator +"OldReports" +  File.separator + filename.getName());
		    
		    // The destination is OldReports/<name>/<name>. For example, report.html goes to
		    // OldReports/report.html/report.html.
		    File destFile = new File(destDir + File.separator + filename.getName());
			
		    // create folder if not exist
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
			
		    // copy file to destination
            copyFolder(filename, destFile);
            
            //delete file from old location
            deleteFile(filename.getAbsolutePath());
            
            // Any exception during the copy or delete makes this method return false instead of
            // throwing.
            return true;
		} catch (Exception e) {
			//exception intentionally ignored
		}

		return false;

	}

	/**
	 * Copy folder.
	 *
	 * @param src the src
	 * @param dest the dest
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static void copyFolder(File src, File dest) throws IOException {
		if (src.isDirectory()) {
			// if directory not exists, create it
			if (!dest.exists()) {
				// mkdir creates only the last path level, so the parent of dest must already
				// exist.
				dest.mkdir();
				System.out.println("Directory copied from " + src + "  to "
						+ dest);
			}

			// list all the directory contents
			String files[] = src.list();

			for (String file : files) {
				// construct the src and dest file structure
				File srcFile = new File(src, file);
				File destFile = new File(dest, file);
				// recursive copy
				copyFolder(srcFile, destFile);
			}

		} else {
			// if file, then copy it
			// Use bytes stream to support all file types
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dest);

			byte[] buffer = new byte[1024];

			int length;
			// copy the file content in bytes
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}

			in.close();
			out.close();
			System.out.println("File copied from " + src + " to " + dest);
		}
	}

	/**
	 * Delete file.
	 *
	 * @param dest the dest
	 */
	public static void deleteFile(String dest) {

		// delete files from the directory
		File file = new File(dest);

		// Only direct children are deleted. The directory itself stays, and File.delete fails on
		// subfolders that are not empty.
		if (file.isDirectory()) {
			String[] myFiles;
			myFiles = file.list();
			for (int i = 0; i < myFiles.length; i++) {
				File myFile = new File(file, myFiles[i]);
				boolean b = myFile.delete();
				if (b) {
					System.out.println("File is deleted");
				}
			}
		} else {
			boolean b = file.delete();
			if (b) {
				System.out.println("File is deleted");
			}

		}
	}
	
     
	 /**
 	 * Export data.
 	 *
 	 * @param folder the folder to scan for reports
 	 * @throws IOException Signals that an I/O exception has occurred.
 	 */
    public static void createDataFromHtml(File folder)throws IOException{
        // listFiles returns null when folder is not a readable directory, and the loop then
        // throws.
        File[] listOfFiles = folder.listFiles();
		
		// read one by one file from the folder
		for (File file : listOfFiles) {
			// if file (skip directory objects)
			if (file.isFile() && file.getName().contains("Summary")) {
				// get the file name to read
				String fileName = file.getAbsolutePath();
				System.out.println("fileName:" + fileName);
				// read the file
				File input = new File(fileName);
				Document doc = Jsoup.parse(input, "UTF-8", "");
				// Responsive summaries have an extra row, so resolution is row 8 and environment
				// is row 9. Web summaries have the environment in row 8.
				if ((Xsoup.compile("/html/body/h4/font/b/u/text()").evaluate(doc).get()).contains("Responsive")) {
				    platform = platformList.Responsive.toString();
					
				
					String resolutionValue = Xsoup.compile("/html/body/font/font/table/tbody/tr[8]/td[2]/font/b/text()").evaluate(doc).get();
					System.out.println(resolutionValue.replaceAll (" ", "" ));
					resultValues[7] = resolutionValue.replaceAll (" ", "" );
					
					// Only the text before the first colon is kept. If there is no colon, the
					// whole string is kept.
					String enviornment= Xsoup.compile("/html/body/font/font/table/tbody/tr[9]/td[2]/font/b/text()").evaluate(doc).get().split(":")[0];
					System.out.println(enviornment);
					resultValues[8] = enviornment;
					
					
				} else {
				  platform = platformList.Web.toString();
				  
				  
				  String enviornment= Xsoup.compile("/html/body/font/font/table/tbody/tr[8]/td[2]/font/b/text()").evaluate(doc).get().split(":")[0];
					System.out.println(enviornment);
					resultValues[8] = enviornment;
				}
				
					String sprintName1 = Xsoup.compile("/html/body/font/font/table/tbody/tr[3]/td[2]/font/b/text()").evaluate(doc).get();
					System.out.println(sprintName1);
					resultValues[5] = sprintName1;
					
					// addResultInDB reads this static field, so it has to be set before that call
					// for each file.
					sprintName = resultValues[5] ;
					
					String releaseName = Xsoup.compile("/html/body/font/font/table/tbody/tr[4]/td[2]/font/b/text()").evaluate(doc).get();
					System.out.println(releaseName);
					resultValues[6] = releaseName;
					
					String browserName= Xsoup.compile("/html/body/font/font/table/tbody/tr[5]/td[2]/font/b/text()").evaluate(doc).get();
					System.out.println(browserName);
					resultValues[0] = browserName;
					

					 String passCount = Xsoup.compile("//*[contains(@href,'Pass_TC')]/text()").evaluate(doc).get();
					String failCount =Xsoup.compile("//*[contains(@href,'Fail_TC')]/text()").evaluate(doc).get();
					
				     // For group report
					if(passCount == null) {
					    passCount = Xsoup.compile("/html/body/font/font/font/table/tbody/tr[2]/td[1]/font/b/text()").evaluate(doc).get();
				      }
				      if(failCount == null) {
				          failCount =Xsoup.compile("/html/body/font/font/font/table/tbody/tr[2]/td[2]/font/b/text()").evaluate(doc).get();
					    }
					
					System.out.println(passCount);
					resultValues[1] = passCount;
					System.out.println(failCount);
					resultValues[2] = failCount;
					
					String total = Xsoup.compile("//font/table/tbody/tr[2]/td[3]/font/b/text()").evaluate(doc).get();
					System.out.println(total);
					resultValues[3] = total;
					
					// Skip is derived rather than read, for example total 10, pass 7, fail 2 gives
					// skip 1. A null or non-numeric count throws NumberFormatException here, and
					// that exception leaves createDataFromHtml.
					int skipCount = Integer.parseInt(total) - ((Integer.parseInt(passCount) + Integer.parseInt(failCount)));
					
					resultValues[4] = skipCount+"";
			
			// Runs once per summary file, using the platform and resultValues just filled above.
			// A report whose results were not stored stays for the next run.
			if (addResultInDB()) {
				//move file to backup
				moveFileForBackup(input);
			}

			  
			}
			
			// contains() is case-sensitive, so "overview-summary.html" never matches the "Summary"
			// check above. Directories named OldReports are not recursed into, so reports already
			// backed up are not imported again.
			if (file.isFile() && file.getName().contains("overview-summary.html")) {
                // platform value
				platform = platformList.Api.toString();
                
			    // get the file name to read
                String fileName = file.getAbsolutePath();
                System.out.println("fileName:" + fileName);
                // read the file
                File input = new File(fileName);
                Document doc = Jsoup.parse(input, "UTF-8", "");
                
                   // Only the text before the first hyphen of the link text is taken as the sprint
                   // name.
                   String sprintName1 = Xsoup.compile("/html/body/table[4]/tbody/tr[2]/td[2]/a/text()").evaluate(doc).get().split("-")[0];
                    System.out.println(sprintName1);
                    apiResultValues[8] = sprintName1;
                    
                    sprintName = apiResultValues[8] ;
                    
                    // enviornment name 
                    String env = Xsoup.compile("//h1/text()").evaluate(doc).get();
                    
                    // Any heading containing lowercase "qa" is stored as "QA". Otherwise the full
                    // heading text is stored.
                    if(env.contains("qa")) {
                       env = "QA";
                    }
                    
                    System.out.println(env);
        		    apiResultValues[0] = env;    
        		  
        		    String total =  Xsoup.compile("//table[2]/tbody/tr[2]/td[1]/a/text()").evaluate(doc).get();
        		    System.out.println(total);
        		    apiResultValues[3] = total;
        		    
    			    String failCount =Xsoup.compile("//table[2]/tbody/tr[2]/td[2]/a/text()").evaluate(doc).get();
    			    System.out.println(failCount);
    			    apiResultValues[2] = failCount;

    			    // Pass is derived as total minus fail, for example 20 - 3 = 17. Because of
    			    // this, the skip written for API rows always works out to 0.
    			    String passCount = Integer.parseInt(total) - Integer.parseInt(failCount) + "";
    			    apiResultValues[1] = passCount;
    			    
				    // The run date is the time of parsing, not a value read from the report.
				    DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					Date date = new Date();
					String runDate = dateFormat.format(date);
					System.out.println(runDate);
					apiResultValues[4] = runDate;
    			    
					if (addResultInDB()) {
						//move file to backup
						moveFileForBackup(input);
					}
                
 
            } 
			else if (file.isDirectory() && !file.getName().contains("OldReports")) {
                // if directory call the same method again
                createDataFromHtml(file);
            }
            
        }	
    }


	/**
	 * Adds the result in DB.
	 *
	 * @return true, if the results were stored
	 */
	public static boolean addResultInDB() {
		Connection con = null;
		try {
			Class.forName("com.mysql.cj.jdbc.Driver");

			con = DriverManager.getConnection(
					"jdbc:mysql://localhost/test_dashboard", "test_dashboard", "<DB_PASSWORD>");

			PreparedStatement selectSprint = con.prepareStatement("select * from Sprint where sprint_name = ?");
			selectSprint.setString(1, String.valueOf(sprintName));
			ResultSet rs = selectSprint.executeQuery();
            // A Sprint row is inserted only when no row with this name exists. The id is then read
            // back by name either way.
            if (!rs.next()) {
				PreparedStatement insertSprint = con.prepareStatement("INSERT INTO Sprint (sprint_name) VALUES (?)");
				insertSprint.setString(1, String.valueOf(sprintName));
				insertSprint.execute();
			} else {
				System.out.println("Sprint already exist not creating ::" + sprintName);
			}
			

			PreparedStatement selectSprintId = con.prepareStatement("select sprint_id from Sprint where sprint_name = ?");
			selectSprintId.setString(1, String.valueOf(sprintName));
			rs = selectSprintId.executeQuery();
			// Read final sprint id
			rs.next();
			int sprintId = rs.getInt("sprint_id");
			System.out.println("Sprint ID ::" + sprintId);
			
			// for api platform 
			if(platform.equals(platformList.Api.toString())) {

				// API rows get a fixed build_name and release_name, and an empty browser and
				// resolution.
				PreparedStatement insertResult = con.prepareStatement("	INSERT INTO Sprint_Result (sprint_id,build_name,release_name,enviornment_name,browser_name,platform_name,resolution_value,total_tc,pass_tc,fail_tc,skip_tc)" +
                        "VALUES (?,\"build1\",\"1.1\",?,\"\",?,\"\",?,?,?,?)");
				insertResult.setInt(1, sprintId);
				insertResult.setString(2, String.valueOf(apiResultValues[0]));
				insertResult.setString(3, platform);
				insertResult.setInt(4, Integer.parseInt(apiResultValues[3]));
				insertResult.setInt(5, Integer.parseInt(apiResultValues[1]));
				insertResult.setInt(6, Integer.parseInt(apiResultValues[2]));
				// Skip is recomputed from total, fail and pass, because index 4 holds the run date
				// for API results.
				insertResult.setInt(7, Integer.parseInt(apiResultValues[3]) - (Integer.parseInt(apiResultValues[2]) + Integer.parseInt(apiResultValues[1])));
				insertResult.execute();

				System.out.println("VALUES (" + sprintId + ",\"build1\",\"1.1\",\"" + apiResultValues[0] + "\",\"\",\"" + platform + "\",\"\","
						+ Integer.parseInt(apiResultValues[3]) + ","
						+ Integer.parseInt(apiResultValues[1]) + ","
						+ Integer.parseInt(apiResultValues[2]) + ","
						+ (Integer.parseInt(apiResultValues[3]) - (Integer.parseInt(apiResultValues[2]) + Integer.parseInt(apiResultValues[1])))
						+ ");");
				
			}
			// for web
			if (platform.equals(platformList.Web.toString())) {

				PreparedStatement insertResult = con.prepareStatement("	INSERT INTO Sprint_Result (sprint_id,release_name,enviornment_name,browser_name,platform_name,resolution_value,total_tc,pass_tc,fail_tc,skip_tc)" +
						"VALUES (?,?,?,?,?,\"\",?,?,?,?)");
				insertResult.setInt(1, sprintId);
				insertResult.setString(2, String.valueOf(resultValues[6]));
				insertResult.setString(3, String.valueOf(resultValues[8]));
				insertResult.setString(4, String.valueOf(resultValues[0]));
				insertResult.setString(5, platform);
				insertResult.setInt(6, Integer.parseInt(resultValues[3]));
				insertResult.setInt(7, Integer.parseInt(resultValues[1]));
				insertResult.setInt(8, Integer.parseInt(resultValues[2]));
				// Web rows take skip from indexes 3, 2 and 1 rather than index 4. The resolution
				// column is stored empty.
				insertResult.setInt(9, Integer.parseInt(resultValues[3]) - (Integer.parseInt(resultValues[2]) + Integer.parseInt(resultValues[1])));
				insertResult.execute();

				System.out.println("VALUES (" + sprintId + ",\"" + resultValues[6] + "\",\"" + resultValues[8] + "\",\"" + resultValues[0] + "\",\"" + platform + "\",\"\","
						+ Integer.parseInt(resultValues[3]) + ","
						+ Integer.parseInt(resultValues[1]) + ","
						+ Integer.parseInt(resultValues[2]) + ","
						+ (Integer.parseInt(resultValues[3]) - (Integer.parseInt(resultValues[2]) + Integer.parseInt(resultValues[1])))
						+ ");");
				
			}

			if (platform.equals(platformList.Responsive.toString())) {

				PreparedStatement insertResult = con.prepareStatement("	INSERT INTO Sprint_Result (sprint_id,release_name,enviornment_name,browser_name,platform_name,resolution_value,total_tc,pass_tc,fail_tc,skip_tc)" +
						"VALUES (?,?,?,?,?,?,?,?,?,?)");
				insertResult.setInt(1, sprintId);
				insertResult.setString(2, String.valueOf(resultValues[6]));
				insertResult.setString(3, String.valueOf(resultValues[8]));
				insertResult.setString(4, String.valueOf(resultValues[0]));
				insertResult.setString(5, platform);
				insertResult.setString(6, String.valueOf(resultValues[7]));
				insertResult.setInt(7, Integer.parseInt(resultValues[3]));
				insertResult.setInt(8, Integer.parseInt(resultValues[1]));
				insertResult.setInt(9, Integer.parseInt(resultValues[2]));
				insertResult.setInt(10, Integer.parseInt(resultValues[3]) - (Integer.parseInt(resultValues[2]) + Integer.parseInt(resultValues[1])));
				insertResult.execute();

				System.out.println("VALUES (" + sprintId + ",\"" + resultValues[6] + "\",\"" + resultValues[8] + "\",\"" + resultValues[0] + "\",\"" + platform + "\",\"" + resultValues[7] + "\","
						+ Integer.parseInt(resultValues[3]) + ","
						+ Integer.parseInt(resultValues[1]) + ","
						+ Integer.parseInt(resultValues[2]) + ","
						+ (Integer.parseInt(resultValues[3]) - (Integer.parseInt(resultValues[2]) + Integer.parseInt(resultValues[1])))
						+ ");");
				
			}

			return true;
		} catch (Exception e) {
			// Failures are printed and not rethrown; the caller then leaves the report in place.
			e.printStackTrace();
			System.out.println(e);
			allStored = false;
			return false;
		} finally {
			// Closing the connection also closes its statements and result sets.
			try {
				if (con != null) {
					con.close();
				}
			} catch (Exception e) {
				//exception intentionally ignored
			}
		}

		}

	/**
	 * Main method.
	 *
	 * @param args the arguments
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static void main(String args[]) throws IOException {
	     // Scanning starts at the working directory and recurses into its subfolders. Afterwards
	     // the whole Reports folder is moved under OldReports, if every report was stored.
	     File folder = new File(reportPath);
	     allStored = true;
	     	
	     	System.out.println(folder.getName());
        createDataFromHtml(folder);

		// move files to backup folder
		if (allStored) {
			moveForBackup();
		}
}
}
