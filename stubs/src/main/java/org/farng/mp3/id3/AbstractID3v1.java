/*
 * Stand-in, written for this project: an ID3v1 (or ID3v1.1) tag, the last 128 bytes of an MP3 file:
 * "TAG", title 30, artist 30, album 30, year 4, comment 30 (or 28, a zero and the track number), genre 1.
 * Only the members this project calls. Not part of the jid3lib release.
 */
package org.farng.mp3.id3;

import java.nio.charset.StandardCharsets;

/**
 * In jid3lib this class is abstract, with ID3v1 and ID3v1_1 subclasses. This stub reads both
 * layouts itself.
 */
public class AbstractID3v1
{
	// the genres of the ID3v1 specification, by genre byte
	private static final String[] GENRES = {
		"Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge", "Hip-Hop", "Jazz", "Metal",
		"New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae", "Rock", "Techno", "Industrial",
		"Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack", "Euro-Techno", "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk",
		"Fusion", "Trance", "Classical", "Instrumental", "Acid", "House", "Game", "Sound Clip", "Gospel", "Noise",
		"AlternRock", "Bass", "Soul", "Punk", "Space", "Meditative", "Instrumental Pop", "Instrumental Rock", "Ethnic", "Gothic",
		"Darkwave", "Techno-Industrial", "Electronic", "Pop-Folk", "Eurodance", "Dream", "Southern Rock", "Comedy", "Cult", "Gangsta",
		"Top 40", "Christian Rap", "Pop/Funk", "Jungle", "Native American", "Cabaret", "New Wave", "Psychadelic", "Rave", "Showtunes",
		"Trailer", "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical", "Rock & Roll", "Hard Rock"
	};

	private String songTitle;
	private String leadArtist;
	private String albumTitle;
	private String yearReleased;
	private String songComment;
	private String trackNumberOnAlbum = "";
	private String songGenre = "";

	/**
	 * tag: the 128 bytes starting with "TAG".
	 */
	public AbstractID3v1(byte[] tag)
	{
		songTitle = text(tag, 3, 30);
		leadArtist = text(tag, 33, 30);
		albumTitle = text(tag, 63, 30);
		yearReleased = text(tag, 93, 4);
		if (tag[125] == 0 && tag[126] != 0)
		{
			songComment = text(tag, 97, 28);
			trackNumberOnAlbum = Integer.toString(tag[126] & 0xff);
		}
		else
			songComment = text(tag, 97, 30);

		int genre = tag[127] & 0xff;
		if (genre < GENRES.length)
			songGenre = GENRES[genre];
		else if (genre != 0xff)
			songGenre = Integer.toString(genre);
	}

	// ISO-8859-1 text up to the first zero byte, trailing spaces dropped
	private static String text(byte[] tag, int off, int len)
	{
		int end = off;
		while (end < off + len && tag[end] != 0)
			end++;
		while (end > off && tag[end - 1] == ' ')
			end--;
		return new String(tag, off, end - off, StandardCharsets.ISO_8859_1);
	}

	public String getSongTitle()
	{
		return songTitle;
	}

	public String getLeadArtist()
	{
		return leadArtist;
	}

	public String getAlbumTitle()
	{
		return albumTitle;
	}

	public String getYearReleased()
	{
		return yearReleased;
	}

	public String getSongComment()
	{
		return songComment;
	}

	public String getSongGenre()
	{
		return songGenre;
	}

	public String getTrackNumberOnAlbum()
	{
		return trackNumberOnAlbum;
	}
}
