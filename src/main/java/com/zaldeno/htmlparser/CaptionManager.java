package com.zaldeno.htmlparser;

import java.io.File;

/**
 * Finds the caption file that lies beside a movie and parses it with the parser its ending names.
 */
public class CaptionManager {
	private static final String[] EXTENSIONS = { ".smi", ".srt", ".sbv" };

	/**
	 * Returns the path of the file in the movie's folder with the movie's base name and a caption
	 * ending, in any case ("a.mp4" finds "a.SRT"), or null when there is none.
	 */
	public static String getCaptionFile(String moviePath) {
		if (moviePath == null) return null;
		File movie = new File(moviePath);
		String name = movie.getName();
		int dot = name.lastIndexOf('.');
		String base = (dot > 0) ? name.substring(0, dot) : name;
		String[] names = (movie.getParentFile() != null) ? movie.getParentFile().list() : null;
		if (names == null) return null;
		for (String ext : EXTENSIONS) {
			for (String candidate : names) {
				if (candidate.equalsIgnoreCase(base + ext)) {
					return new File(movie.getParentFile(), candidate).getAbsolutePath();
				}
			}
		}
		return null;
	}

	/**
	 * Above 0 when the movie has a caption file.
	 */
	public static int isCaptionFileExist(String moviePath) {
		return (getCaptionFile(moviePath) != null) ? 1 : 0;
	}

	/**
	 * Parses the movie's caption file with SmiParser, SrtParser or SbvParser by its ending, or
	 * returns null when the movie has none. bCheckLocale is the caption_encode setting.
	 */
	public static ICaptionParser getCaptionParser(String moviePath, int bCheckLocale) {
		String file = getCaptionFile(moviePath);
		if (file == null) return null;
		String lower = file.toLowerCase();
		CaptionParser parser;
		if (lower.endsWith(".smi")) {
			parser = new SmiParser();
		} else if (lower.endsWith(".srt")) {
			parser = new SrtParser();
		} else {
			parser = new SbvParser();
		}
		parser.parse(file, bCheckLocale);
		return parser;
	}
}
