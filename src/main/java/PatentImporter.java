/*
 * Imports patent records for a range of years into one MongoDB collection. For each year a helper
 * unzips the batch, then every extracted file is scanned line by line, and the tags it contains
 * choose between the parser for the older SGML layout and the parser for the newer XML layout.
 * Each parser builds one BasicDBObject per patent record and adds fields through add(), which
 * normalises US classifications with getRealUSPTC and joins repeated values into one '; v ;'
 * string. A record is inserted only if its required fields are present. The count and wrong
 * counters are shared by the parsers and folded into per-year maps after each year, and
 * modifyEntries is a separate pass that rewrites the stored Classification strings.
 */
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.util.Calendar;
import java.util.HashMap;

/**
 * 
 * This class imports patents from the compressed XML-Files that are organised in years.
 * Parsing is XML-formatspecific.
 *
 */
class PatentImporter {
	/**
	 * Records seen and records rejected in the year being imported; the parsers increment both,
	 * and both are reset to zero at the end of saveTXTToDB.
	 */
	int wrong, count;
	/**
	 * When true, claim text is collected, and a record without it is rejected.
	 */
	boolean withText;
	/**
	 * Per-year results keyed by year, filled after each year and printed once the whole range is
	 * done; percentMap holds wrong divided by count.
	 */
	HashMap<Integer, Integer> wrongMap = new HashMap<Integer, Integer>();
	HashMap<Integer, Integer> countMap = new HashMap<Integer, Integer>();
	HashMap<Integer, Double> percentMap = new HashMap<Integer, Double>();
	/**
	 * The whole raw line, tags included, that last contained <doc-number>; it is used only to name
	 * the record in the missing-classification message.
	 */
	String docNumber;
	
	private DBCollection collection;

	/**
	 * Constructor for the Importer.
	 * @param withText status if text should be imported
	 */
	PatentImporter(boolean withText) {
		
		
		
		// All MongoDB connection details come from Settings; the collection handle kept here
		// serves every later insert and update.
		MongoClient mongo = new MongoClient(new MongoClientURI(Settings.MONGOURL.getContent()));
		DB mongoDB = mongo.getDB(Settings.DBPATENT.getContent());
		// Both branches make the same getCollection call; MongoDB creates the collection on its
		// first insert when it does not exist yet.
		if (mongoDB.getCollectionNames().contains(Settings.COLLECTIONPATENT.getContent())) {
			this.collection = mongoDB.getCollection(Settings.COLLECTIONPATENT.getContent());
		}
		else {
			this.collection = mongoDB.getCollection(Settings.COLLECTIONPATENT.getContent());
		}
		this.withText = withText;
	}

	/**
	 * This imports years from patent-source, parses them and locally
	 * saves a push for MongoDB
	 * @param startYear first year to import
	 * @param endYear last year to import
	 */
	void importYear(int startYear, int endYear) {
		// The range is clamped to 1976 through the current year, so importYear(1970, 1980) imports
		// 1976 to 1980; if startYear then exceeds endYear the loop runs zero times and the maps
		// print empty.
		int todaysYear = Calendar.getInstance().get(Calendar.YEAR);
		if (endYear > todaysYear) {
			endYear = todaysYear;
		}
		if (startYear < 1976) {
			startYear = 1976;
		}

		for (int actYear = startYear; actYear <= endYear; actYear++) {
			this.importYear(actYear);
		}
		System.out.println("[INFO] COUNT:");
		System.out.println(countMap.toString());
		System.out.println("[INFO] WRONG:");
		System.out.println(wrongMap.toString());
		System.out.println("[INFO] PERCENT:");
		System.out.println(percentMap.toString());
	}

	/**
	 * Import a specific year to MongoDB
	 * @param year year to import.
	 */
	private void importYear(int year) {
		// The year's archive must be extracted before saveTXTToDB lists the year directory.
		unzip(year);
		System.out.println("Current Year: " + year);
		saveTXTToDB(year);
	}

	/**
	 * Cycles through each year-file and decides how to parse it.
	 * @param year for which files should be processed.
	 */
	private void saveTXTToDB(int year) {
		
		// The year folder lies under the download path; it must exist, since listFiles returns
		// null for a missing directory and the loop would then throw.
		File directory = new File(Settings.PATHTODOWNLOADPATENTS.getContent(), String.valueOf(year));
		File[] files = directory.listFiles();
		
		for (File file : files) {
			String name = file.getName();	
			// Files are routed by substrings of their name, not by extension, so a name containing
			// both xml and sgm goes through both parsers.
			if (!name.contains("zip")) {
				if (name.contains("txt")) {
					saveOlderTXT(file, year);
				}
				if (name.contains("xml")||name.contains("XML")) {
	
					saveNewerXML(file, year);
				}
				if (name.contains("sgm")||name.contains("SGM")) {
					
					saveOlderXML(file, year);
				}
				// Deletion applies to every non-zip file in the folder once parsing is finished,
				// whether or not a parser matched it.
				if (Settings.DELETEFILEAFTEIMPORT.getContent().equals("YES")) {
					file.delete();
				}
			}
		}
		System.out.println("[INFO] Anzahl in year " + year + ":" + count);
		System.out.println("[INFO] Wrong in year " + year + ":" + wrong);
		wrongMap.put(year, wrong);
		countMap.put(year, count);
		// Example: 30 wrong out of 1200 gives 0.025, and a year with no records gives 0.0/0, which
		// is NaN. The counters are reset afterwards so that the next year starts from zero.
		double percent = (double) wrong / count;
		System.out.println("[INFO] Percent in year " + year + ":" + percent );
		percentMap.put(year, percent);
		count = 0;
		wrong = 0;
	}

	/**
	 * This method parses older patent-documentstructure and generates a push
	 * for MongoDB
	 * @param file batch to scan for instances
	 * @param yearInt year in integer format
	 */
	private void saveOlderXML(File file, int yearInt) {
		// patent stays null until the first <!DOCTYPE line, so each record must start with that
		// header; a record is checked and flushed when the next header arrives, and the end of the
		// file counts as one more header.
		BasicDBObject patent = null;
		try (BufferedReader br = new BufferedReader(withEndHeader(file, "<!DOCTYPE"))) {
			String line;
			// The in* flags track which multi-line block is open, and name accumulates one
			// inventor across lines until that inventor's city line.
			boolean inClaim = false;
			boolean inB520 = false; // USPC
			boolean isWrong = false;
			boolean inB721 = false;
			String name = "";
			boolean inB731 = false;
			while ((line = br.readLine()) != null) {
				
				if (line.contains("<!DOCTYPE")) {
					// Year and Classification are required, and Text is required too when withText
					// is set; a missing Inventor is only logged. A rejected record counts in both
					// count and wrong but is not inserted.
					if (patent != null) {
						if (!patent.containsKey("Year")) {
							System.out.println(
									"Year missing:" + file.getName() + ";" + yearInt);
							isWrong = true;
						}

						if (!patent.containsKey("Classification")) {
							System.out.println(
									"Classification missing:" + file.getName() + " ;" + yearInt);
							isWrong = true;
						}
						if (withText) {
							if (!patent.containsKey("Text")) {
								System.out.println(
										"Text missing:" + file.getName() + ";" + yearInt);
								isWrong = true;
							}
						}
						if (!patent.containsKey("Inventor")) {
							System.out.println("Inventor missing " + file.getName());
						}
						count++;
						if (isWrong) {
							wrong++;
							isWrong = false;
						} else {
							collection.insert(patent);
						}
					}
					patent = new BasicDBObject();
					continue; //important! Otherwise the first line would be subject for further processing
				}
				
				if (line.contains("<B140><DATE><PDAT>")) {
					if (patent.get("Year")!=null) {
						continue;
					}
					// Only the four characters after the B140 date tag are taken, so an
					// eight-digit date stores just its first four digits as an Integer; any later
					// B140 in the same record is ignored because Year is already set.
					int start = line.indexOf("<B140><DATE><PDAT>") + "<B140><DATE><PDAT>".length();
					int end = start + 4;
					patent.put("Year", Integer.valueOf(line.substring(start, end)));
					continue; //important! Otherwise the first line would be subject for further processing
				}
				
				

				if (line.contains("<B582><PDAT>")) {
					int start = line.indexOf("<B582><PDAT>") + "<B582><PDAT>".length();
					// The value ends at the first '</' on the line, so the opening and closing
					// tags must share one line.
					int ende = line.indexOf("</");
					String classification = line.substring(start, ende);
					// Values containing D get their spaces turned into zeros before add()
					// normalises them again through getRealUSPTC.
					if (classification.contains("D")) {
						classification = classification.replace(' ', '0');
					}
					add(patent, "Classification", classification);
					continue; //important! Otherwise the first line would be subject for further processing
				}
				if (line.contains("<B520>")) {
					inB520 = true;
					continue; //important! Otherwise the first line would be subject for further processing
				}
				if (line.contains("</B520>")) {
					inB520 = false;
					continue; //important! Otherwise the first line would be subject for further processing
				}
				// Inside an open B520 block, every PDAT line is treated as a further
				// classification.
				if (line.contains("<PDAT>") && inB520) {
					int start = line.indexOf("<PDAT>") + "<PDAT>".length();
					int ende = line.indexOf("</");
					String classification = line.substring(start, ende);
					add(patent, "Classification", classification);
					continue; //important! Otherwise the first line would be subject for further processing
				}
				
				if (line.contains("<PNC><PDAT>")) {
					int start = line.indexOf("<PNC><PDAT>") + "<PNC><PDAT>".length();
					int ende = line.indexOf("</");
					String classification = line.substring(start, ende);
					add(patent, "Classification", classification);
					continue; //important! Otherwise the first line would be subject for further processing
				}
				

				if (line.contains("<B731>")) {
					inB731 = true;
					continue; //important! Otherwise the first line would be subject for further processing
				}
				if (line.contains("</B731>")) {
					inB731 = false;
					continue; //important! Otherwise the first line would be subject for further processing
				}
				if (inB731) {
					if (line.contains("<NAM><ONM><STEXT><PDAT>")) {
					int start = line.indexOf("<NAM><ONM><STEXT><PDAT>") + "<NAM><ONM><STEXT><PDAT>".length();
					// The closing tag is searched from the start of the value, so closing tags
					// earlier on the line do not cut it short.
					int ende = line.indexOf("</",start);
					String org = line.substring(start, ende);
					add(patent, "Org", org);
					continue; //important! Otherwise the first line would be subject for further processing
					}
				}
				
				if (line.contains("<B721>")) {
					inB721 = true;
					continue; //important! Otherwise the first line would be subject for further processing
				}
				if (line.contains("</B721>")) {
					inB721 = false;
					continue; //important! Otherwise the first line would be subject for further processing
				}
				if (inB721) {
					// The parts of one inventor arrive on separate lines: the first name starts
					// name, the surname is appended, and the CITY line closes the entry. With
					// first name F, surname S and city C the stored value is 'F S {CITY: C}',
					// after which name is cleared.
					if (line.contains("<NAM><FNM><PDAT>")) {
						int start = line.indexOf("<NAM><FNM><PDAT>") + "<NAM><FNM><PDAT>".length();
						int end = line.indexOf("</",start);
						name = line.substring(start, end);
					}
					if (line.contains("<SNM><STEXT><PDAT>")) {
						int start = line.indexOf("<SNM><STEXT><PDAT>") + "<SNM><STEXT><PDAT>".length();
						int end = line.indexOf("</",start);
						name += " " + line.substring(start, end);
					}
					if (line.contains("<CITY>")) {
						// The city text runs from the first <PDAT> to the first '</' on the line.
						name += " {CITY: " + line.substring(line.indexOf("<PDAT>")+ "<PDAT>".length(),line.indexOf("</")) + "}";
						add(patent, "Inventor", name);
						name = "";
					}
				} 
				
				

				if (withText) { // If text should be saved we look deeper into the document
					// Claim text is collected only between a <CLM ID= line and its </CLM line;
					// every PTEXT line in between is trimmed and joined into Text.
					if (line.contains("<CLM ID=")) {
						inClaim = true;
					}
					if (line.contains("</CLM")) {
						inClaim = false;
					}
					if (line.contains("<PTEXT><PDAT>") && inClaim) {
							int start = line.indexOf("<PTEXT><PDAT>") + "<PTEXT><PDAT>".length();
							int ende = line.indexOf("</");
							String text = line.substring(start, ende).trim();
							add(patent, "Text", text);
					}
				}
	
			}
			
	
		} catch (IOException e) {
			// A read error is printed and the method returns; records already inserted from this
			// file stay in the collection.
			e.printStackTrace();
		}
	}

	/**
	 * This method parses newer patent-documentstructure and generates a push
	 * for MongoDB
	 * @param file batch to scan for instances
	 * @param yearInt year in integer format
	 */
	private void saveNewerXML(File file, int yearInt) {
		System.out.println("[INFO] Now importing: " + file.getName() + " in year " + yearInt);
		// Unlike the older parser, patent and all the parser flags live for the whole file, so
		// state from one record carries into the next unless a branch resets it.
		BasicDBObject patent = null;
		boolean isWrong = false;
		boolean isCPC = false;
		boolean cpcClassification = false;
		boolean ipcr = false;
		boolean inventor = false;
		boolean org = false;
		// ignore marks a sequence-listing document; its record is neither checked, counted nor
		// inserted.
		boolean ignore = false;
		
		/*
		 * Due to XMLs semantic nesting, the IPC is not categorised by each main,
		 * sub- or subgroup, but can also occur in other constellations. This 
		 * variables are boolean switches during parsing.
		 */
		boolean subclass = false;
		boolean mainGroup = false;
		boolean section = false;
		boolean classBoolean = false;
		
		String name = "";
		String currentClassification = "";
		try (BufferedReader br = new BufferedReader(withEndHeader(file, "<?xml"))) {
			String line;
			
			
			while ((line = br.readLine()) != null) {
			
				
			
				// A <PATDOC line means the file uses the older layout, so the whole file is reread
				// from its start by saveOlderXML and this scan stops.
				if(line.contains("<PATDOC")) { //recursive call of other parsing method due to older patents in newer batches
					saveOlderXML(file, yearInt);
					break;
				}
				
				// The flag is raised after the record's own <?xml header and stays up until the
				// next header, which then skips this record and lowers the flag.
				if (line.contains("<!DOCTYPE sequence-cwu")) {
					ignore = true;
				}
				if (line.contains("<doc-number>")) {
				this.docNumber = line;
				}
				
				// CPC text is taken up to the first '</' on the line and joined into CPC.
				if (line.contains("<classification-cpc-text>")) {
					int start = line.indexOf("<classification-cpc-text>") + "<classification-cpc-text>".length();
					int ende = line.indexOf("</");
					add(patent, "CPC", line.substring(start, ende));
					continue; //important! Otherwise the first line would be subject for further processing
				}
				
				if (line.contains("<classification-cpc-combination-text>")) {
					int start = line.indexOf("<classification-cpc-combination-text>") + "<classification-cpc-combination-text>".length();
					int ende = line.indexOf("</");
					add(patent, "CPC", line.substring(start, ende));
					continue; //important! Otherwise the first line would be subject for further processing
				}
				
				// Each patent starts with its own <?xml declaration, which closes the previous
				// record, as the end of the file closes the last one. A record passes when it has
				// Year, at least one of Classification, CPC or IPCR, and Text when withText is set;
				// a missing Inventor or Country is only logged.
				if (line.contains("<?xml")) { //indicates new trace
					if (patent != null && !ignore) {
						if (!patent.containsKey("Year")) {
							System.out.println(
									"Year missing:" + file.getName() + ";" + yearInt);
							isWrong = true;
						}

						if (!patent.containsKey("Classification")&&(!patent.containsKey("CPC"))) {
							if (!patent.containsKey("IPCR")) {
							System.out.println(
									"Classification missing:" + docNumber + " ; " + file.getName() + ";" + yearInt);
							isWrong = true;
						}
						}
						if (withText) {
							if (!patent.containsKey("Text")) {
								System.out.println(
										"Text missing:" + file.getName() + ";" + yearInt);
								isWrong = true;
							}
						}
						if (!patent.containsKey("Inventor")) {
							System.out.println("Inventor missing" + file.getName());
						}
						if (!patent.containsKey("Country")) {
							System.out.println("Country missing" + file.getName());
						}
						if (isWrong) {
							wrong++;
							isWrong = false;
						} else {
							collection.insert(patent);
						}
						count++;
						isCPC = false;
					}
					

					patent = new BasicDBObject();
					ignore = false;
					continue; //important! Otherwise the first line would be subject for further processing
				}
				if (line.contains("date-publ=")) { // YEAR handling
					// The extra 1 skips the opening quote: for date-publ="YYYYMMDD" the four
					// characters after the quote become the Integer year.
					int start = line.indexOf("date-publ=") + 1 + "date-publ=".length();
					int end = start + 4;
					patent.put("Year", Integer.valueOf(line.substring(start, end)));
					continue; //important! Otherwise the first line would be subject for further processing
				}
				
				if (withText) {
					if (line.contains("<claim-text>")) {
						int start = line.indexOf("<claim-text>") + "<claim-text>".length();
						int ende = line.indexOf("</");
						String text = line.substring(start, ende).trim();
						add(patent, "Text", text);
						continue; //important! Otherwise the first line would be subject for further processing
					}
				}

					
						if (line.contains("<main-classification>")) {
							int start = line.indexOf("<main-classification>")
									+ "<main-classification>".length();
							int ende = line.indexOf("</main-classification>");
							String newClassification = line.substring(start, ende);
							// The placeholder values None and one, in any letter case, are
							// dropped; everything else goes through add() and therefore through
							// getRealUSPTC.
							if (!newClassification.equalsIgnoreCase("None")&&!newClassification.equalsIgnoreCase("one")) {
								add(patent, "Classification", line.substring(start, ende));
							}
							continue; //important! Otherwise the first line would be subject for further processing
						}
						if (line.contains("<further-classification>")) {
							int start = line.indexOf("<further-classification>")
									+ "<further-classification>".length();
							int ende = line.indexOf("</further-classification>");
							String newClassification = line.substring(start, ende);
							if (!newClassification.equalsIgnoreCase("None")&&!newClassification.equalsIgnoreCase("one")) {
								add(patent, "Classification", line.substring(start, ende));
								}
							continue; //important! Otherwise the first line would be subject for further processing
						}
						
						// An applicant, inventor or us-applicant opening tag starts a person block
						// and clears the org mark; the matching closing tag ends the block.
						if (line.contains("<applicant")||line.contains("<inventor")||line.contains("<us-applicant")) {
							org = false;
							inventor = true;
						}
						if (line.contains("</applicant>")||line.contains("</inventor>")||line.contains("</us-applicant>")) {
							inventor = false;
						}
						
						if (inventor) {
							// Within a block, last-name sets name and first-name is put in front
							// of it, so last-name must come first: last name S followed by first
							// name F gives 'F S'. An orgname line marks the block as an
							// organisation. The city line emits the entry, as Org when an orgname
							// was seen and as Inventor otherwise, and then clears name; country
							// lines are stored separately.
							if (line.contains("<orgname>")) {
								org = true;
								name = line.substring(line.indexOf("<orgname>")+"<orgname>".length(),line.indexOf("</"));
							}
							if (line.contains("<last-name>")) {
								int start = line.indexOf("<last-name>")+"<last-name>".length();
								int end = line.indexOf("</");
								name = line.substring(start,end);
							}
							if (line.contains("<country>")) {
								int start = line.indexOf("<country>")+"<country>".length();
								int end = line.indexOf("</");
								String country = line.substring(start,end);
								add(patent, "Country", country);
							}
							if (line.contains("<first-name>")) {
								int start = line.indexOf("<first-name>")+"<first-name>".length();
								int end = line.indexOf("</");
								name = line.substring(start,end) + " " + name;
							}
							if (line.contains("<city>")) {
								int start = line.indexOf("<city>")+"<city>".length();
								int end = line.indexOf("</");
								if (start!=-1 && end!=-1) {
									if (org) {
										add(patent, "Org", name + " {CITY: " + line.substring(start,end) + "}");
										org = false;
									}
									else {
										add(patent, "Inventor", name + " {CITY: " + line.substring(start,end) + "}");
									}
								}
							name = "";
							}
						}
						
						if (line.contains("<classification-cpc-text>")) {
							int start = line.indexOf("<classification-cpc-text>")+"<classification-cpc-text>".length();
							int ende = line.indexOf("</classification-cpc-text>");
							add(patent, "CPC",  line.substring(start, ende));
							continue;
						}
						
						// isCPC records that a CPC block was seen in this record; it is cleared at
						// the next record header.
						if (line.contains("<classification-cpc>")) {
							cpcClassification = true;
							isCPC = true;
						}
						if (line.contains("</classification-cpc>")) {
							cpcClassification = false;
						}
						
						/*
						 * Due to XMLs semantic nesting, the IPC is not categorised by each main,
						 * sub- or subgroup, but can also occur in other constellations. This
						 * passage combines the approriate subgroups from each part of
						 * the IPC given in the patent.
						 */
						if (cpcClassification) {
							// The parts of a classification sit on consecutive lines and are
							// chained by flags, each step requiring the one before it: section,
							// class, subclass, main-group, subgroup. For A, 01, B, 1 and 00 the
							// result is 'A01B 1/00', which is stored on the subgroup line.
							if (line.contains("<section>")) {
								section = true;
								// 9 is the length of '<section>'. The later parts are cut from a
								// fixed offset equal to their tag length, so those tags must start
								// at the first character of the line.
								currentClassification = line.substring(line.indexOf("<section>")+9,line.indexOf("</"));
								continue;
							}
							else if (section && line.contains("<class>")) {
								section = false;
								currentClassification += line.substring(("<class>").length(),line.indexOf("</"));
								classBoolean = true;
								continue;
							}
							else if (classBoolean && line.contains("<subclass>")) {
								classBoolean = false;
								currentClassification += line.substring(("<subclass>").length(),line.indexOf("</"));
								subclass = true;
								continue;
							}
							else if (subclass && line.contains("<main-group>")) {
								subclass = false;
								currentClassification += " " + line.substring(("<main-group>").length(),line.indexOf("</"));
								mainGroup = true;
								continue;
							}
							else if (mainGroup && line.contains("<subgroup>")) {
								subclass = false;
								currentClassification += "/" + line.substring(("<subgroup>").length(),line.indexOf("</"));
							add(patent, "CPC", currentClassification);
							currentClassification = "";
							continue;
						}        
				}
						
						// The same chain as for CPC builds the IPCR entries, and it shares the
						// part flags and currentClassification with the CPC chain.
						if (line.contains("<classification-ipcr>")) {
							ipcr = true;
						}
						if (line.contains("</classification-ipcr>")) {
							ipcr = false;
						}
						/*
						 * Due to XMLs semantic nesting, the IPC is not categorised by each main,
						 * sub- or subgroup, but can also occur in other constellations. This
						 * passage combines the approriate subgroups from each part of
						 * the IPC given in the patent.
						 */
						if (ipcr) {
							if (line.contains("<section>")) {
								section = true;
								currentClassification = line.substring(line.indexOf("<section>")+9,line.indexOf("</"));
								continue;
							}
							else if (section && line.contains("<class>")) {
								section = false;
								currentClassification += line.substring(("<class>").length(),line.indexOf("</"));
								classBoolean = true;
								continue;
							}
							else if (classBoolean && line.contains("<subclass>")) {
								classBoolean = false;
								currentClassification += line.substring(("<subclass>").length(),line.indexOf("</"));
								subclass = true;
								continue;
							}
							else if (subclass && line.contains("<main-group>")) {
								subclass = false;
								currentClassification += " " + line.substring(("<main-group>").length(),line.indexOf("</"));
								mainGroup = true;
								continue;
							}
							else if (mainGroup && line.contains("<subgroup>")) {
								subclass = false;
								currentClassification += "/" + line.substring(("<subgroup>").length(),line.indexOf("</"));
								// The completed IPCR code goes through add() without USPC
								// normalisation, because add() rewrites only values under the
								// Classification key.
								add(patent, "IPCR", currentClassification);
								currentClassification = "";
					}        
				}
			}


		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method parses older non-canonical documentstructure and generates a push
	 * for MongoDB
	 * @param file batch to scan for instances
	 * @param yearInt year in integer format
	 */
	private void saveOlderTXT(File file, int yearInt) {
		// Plain-text records start at any line containing PATN, and fields are keyed by
		// three-letter codes whose values begin at column 5, so 'TTL  Title' gives 'Title'. The
		// first matching line must be a PATN line, since patent is null until then.
		BasicDBObject patent = null;
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = br.readLine()) != null) {
				if (line.contains("PATN")) { // note: non-xml-object occurrences can contain
												// different case notations than the canonical.
					if (patent != null) {
						count++;
					collection.insert(patent);
					}
					patent = new BasicDBObject();
					
				}
				if (line.contains("TTL")) { // this notation is used for plain text. Each
												// element of a paper is separated by
												// the first 3 letters of its caption
											// and several whitespaces.
					String title = line.substring(5);
					// put replaces rather than joins, so only the last TTL, CTY or CNT line of a
					// record is kept.
					patent.put("Text", title);
				}

				if (line.contains("CTY")) {
					String city = line.substring(5);
					patent.put("City", city);

				}
				if (line.contains("CNT")) {
					String city = line.substring(5);
					patent.put("Country", city);

				}

				if (line.contains("OCL")) {
					line.substring(5);
				}

				if (line.contains("APD")) {
					try {
					// An APD value containing '*' or a literal backslash-zero stores '*' as Year;
					// otherwise characters 5 to 8 are stored as an Integer, like the year of the
					// XML parsers. A line too short for that substring, or not a number there, is
					// printed and skipped.
					if ((line.contains("*"))||(line.contains("\\0"))) {
						patent.put("Year", "*");
					}
					else {
						String year = line.substring(5, 9);
						patent.put("Year", Integer.valueOf(year));
					}
					} catch (Exception e) {
						System.out.println(line);
						e.printStackTrace();
					}
				}
			}
			
			// The last record has no following PATN, so it is checked, counted and inserted here
			// after the loop; missing fields are only logged and never block the insert.
			if (!patent.containsKey("Year")) {
				System.out.println(
						"Year missing:" + file.getName() + ";" + yearInt);
			}
			if (!patent.containsKey("Text")) {
				System.out.println(
						"Text missing:" + file.getName() + ";" + yearInt);
			}
			count++;
			collection.insert(patent);

		} catch (IOException e) {
			e.printStackTrace();
		}
		// The file is deleted here as well, independently of the deletion in saveTXTToDB.
		if (Settings.DELETEFILEAFTEIMPORT.getContent().equals("YES")) {
			file.delete();
		}
	}

	/**
	 * Reads the file followed by one more record header, so that the last record of the file is
	 * closed, checked and inserted like every other.
	 */
	private static Reader withEndHeader(File file, String header) throws IOException {
		return new InputStreamReader(new SequenceInputStream(new FileInputStream(file),
				new ByteArrayInputStream(("\n" + header + "\n").getBytes())));
	}

	/**
	 * Call of UnzipUtility.
	 * @param year year to unzip
	 */
	private void unzip(int year) {
		UnzipUtility.unzipYear(year);
	}
	/**
	 * This method is a parser for the USPC notations inside the patents. Actually
	 * they are not harmonized and thus, this class deals with a vast amount of notations.
	 * @param value of the notation to parse.
	 * @return embeddable format
	 */
	public static String getRealUSPTC(String value) {
		
		// The value is read as three characters of main class followed by at least three
		// characters of subclass; anything shorter yields an empty string, which add() treats as
		// no classification.
		if (value.length()<=3) {
			return "";
		}
		
		String upper = value.substring(0,3);
		// Design classes keep their D: inner spaces become zeros and a two-character result gets a
		// zero after the D, so 'D2 ' becomes 'D02'. Other main classes are left-padded with zeros
		// to three digits, so '  7' becomes '007'.
		if (upper.contains("D")) {
			upper = upper.trim().replace(" ","0");
			if (upper.length() == 2) {
				upper = upper.substring(0,1) + "0" + upper.substring(1,2);		
			}
		} else {
			if(upper.trim().length()==2) {
				upper = "0" + upper.trim();
			}
			if(upper.trim().length()==1) {
				upper = "00" + upper.trim();
			}
		}
		
		String lower = value.substring(3);
		if (lower.length()<3) {
			return "";
		}
		
		// The first three subclass characters become lower and the remainder becomes rest, with X
		// removed and spaces turned into zeros.
		String rest = lower.substring(3).replace("X","").replace(" ", "0").trim();
		lower = lower.substring(0,3).replace(" ", "0").trim();
		
		// For DIG and FOR subclasses, a leading '0' in rest is overwritten with char 0, which trim
		// then removes, so rest '012' becomes '12'.
		if ((lower.contains("DIG")) || lower.contains("FOR")) {
			char[] w = rest.toCharArray();
			if (w.length > 0 && w[0] == '0') {
				w[0] = 0;
			}
			rest = String.valueOf(w);
			rest = rest.trim();
		}
		// Other subclasses get rest after a dot when it starts with a digit and directly
		// otherwise, and a rest starting with '-' is dropped. For example, '12345600' gives upper
		// '123', lower '456' and rest '00', returning '123 456.00', while '123DIG012' returns '123
		// DIG12'.
		if (!(lower.contains("DIG") || lower.contains("FOR"))) {
			if (rest.length() >= 1) {
				if (rest.indexOf("-") == 0) {
					rest = "";
				} else {
					rest = rest.replace(" ", "");
					if (rest.substring(0, 1).matches("[0-9]+")) {
						lower = lower + "." + rest;
					} else {
						lower = lower + rest;
					}
				}

			}
		} else {
			lower = lower + rest;
		}
		return upper + " " + lower;
	}
	/**
	 * Fastpattern to post a data element to MongoDB
	 * @param obj object to push in
	 * @param key property-name
	 * @param value of the property
	 */
	private void add(BasicDBObject obj, String key, String value) {
		// Classification values are normalised first and dropped when normalisation gives an empty
		// string.
		if (key.equals("Classification")) {
			value = getRealUSPTC(value);
			if (value.equals("")) {
				return;
			}
		}

		// Values are stored as one string of '; v ;' pieces, so adding A and then B gives '; A ;;
		// B ;'. A value already stored as a whole piece is not added again; one that is only part
		// of a longer entry is.
		if (obj.get(key) != null) {
			String text = obj.getString(key);
			if (text.contains("; " + value + " ;")) {
				return;
			} else {
				obj.put(key, text + "; " + value + " ;");
			}
		} else {
			obj.put(key, "; " + value + " ;");
		}
	}

	/**
	 * This method is called to maintain the DB and correct the USPC classifications.
	 * This might be applicable since even a USPC should occur inside the collection.
	 */
	public void modifyEntries() {
		// Walks every stored document and rebuilds its Classification string, keeping only the
		// entries that the Classification helper's getUSPC finds in the USPC collection.
		DBCursor cursor = collection.find();	
		Classification classificationHelper = new Classification();
		while (cursor.hasNext()) {
			BasicDBObject obj = (BasicDBObject) cursor.next();
			
			if (obj.get("Classification")!=null) {
				
				String  classification = obj.getString("Classification");
				String newClassification = "";
				
				// entries are stored as "; entry ;", stop once no closing separator follows
				while (classification.indexOf(';', 1) != -1 ) {
					// Each pass takes the text between position 1 and the next ';', then cuts the
					// string at that ';'. For '; A ;; B ;' this yields 'A', then an empty entry
					// from the ';;' pair, then 'B', and stops when only the final ';' remains;
					// entries are trimmed, so they are looked up and stored again as '; A ;'.
					String entry = classification.substring(1, classification.indexOf(';',1)).trim();
					if (!classificationHelper.getUSPC(entry).equals("")) {
						newClassification += "; " + entry + " ;";
					}
				classification = classification.substring(classification.indexOf(';',1));
			}
				// The unchanged copy serves as the query, so update matches the stored document by
				// all of its old fields and replaces it with the rebuilt one; a document none of
				// whose entries is found ends up with an empty Classification.
				BasicDBObject query = (BasicDBObject) obj.copy();
				obj.remove("Classification");
				obj.append("Classification", newClassification);
				collection.update(query, obj);
		}
			
			
		}
		
	}

}
