/*
 * Looks up words in a synonym data file through a companion ".xoft" file of 4-byte big-endian
 * offsets, one per entry, and assumes entries are ordered case-insensitively. findIndex
 * binary-searches entries through readWord, which follows an offset to a NUL-terminated UTF-8 word
 * plus two 4-byte numbers stored into a Location. findWords then reads forward from that index,
 * collecting consecutive equal words.
 */
package com.googlecode.bribenor.stardict;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class SynReader {
	public RandomAccessFile dataFile;
	public RandomAccessFile indexFile;
	public int wordCount;

	/**
	 * A missing file is only printed, so wordCount can stay zero and a file field null.
	 */
	public SynReader(String syndictFileName, int wordCount) {
		try {
			this.dataFile = new RandomAccessFile(syndictFileName, "r");
			this.indexFile = new RandomAccessFile(syndictFileName + ".xoft", "r");
			this.wordCount = wordCount;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public List<String> findWords(String word) {
		if (dataFile == null) {
			return new ArrayList<String>();
		}
		
		List<String> words = new ArrayList<String>();
		Location location;
		int low = findIndex(word);
		if (low >= 0) {
			do {
				location = new Location();
				String w = readWord(low, location);
				// Collection stops at the first differing entry, so an index from findIndex that
				// holds no match yields an empty list.
				if (w != null && w.compareToIgnoreCase(word) == 0) {
					words.add(w);
				} else {
					break;
				}
				low++;
			} while (low < wordCount);

		}

		return words;
	}
	
	public String readWord(int index, Location location) {
		if (location == null) {
			location = new Location();
		}

		String word = null;
		int wordDataOffset = 0;
		int wordDataSize = 0;
		byte[] buff = new byte[1024];
		try {
			// Each index entry takes 4 bytes, so entry 3 starts at byte 12.
			indexFile.seek(index * 4);
			if(indexFile.read(buff, 0, 4) != 4) {
				throw new Exception("Read Index Error");
			}
			
			int wordOffset = 0;
			for(int i = 0 ; i < 4 ; i++) {
				// Builds the offset big-endian: bytes 00 00 01 02 give 258.
				wordOffset  =  wordOffset << 8 | (buff[i] & 0xFF);
			}
			
			dataFile.seek(wordOffset);
			int readSize = dataFile.read(buff, 0, 1024);
			
			// entry layout: NUL-terminated word, 4-byte data offset, 4-byte data size
			for(int i = 0 ; i < readSize ; i++) {
				if(buff[i] != 0)
					continue;
				
				word = new String(buff, 0, i, "UTF8");
				int idx = i + 1;
				// The offset fills bytes i+1 to i+4 after the NUL, and the size fills i+5 to i+8.
				for ( ; idx < i + 5 ; idx++) {
					wordDataOffset = wordDataOffset * 256 + (buff[idx]&0xFF); 
				}
				
				for ( ; idx < i + 9 ; idx++) {
					wordDataSize = wordDataSize * 256 + (buff[idx]&0xFF); 
				}
				
				break;
			}
			
			location.offset = wordDataOffset;
			location.size = wordDataSize;
			return word;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return word;
	}
	
	public int findIndex(String word) {
        int low = 0;
        int high = wordCount;
        Location location = new Location();
        location.size = 0;
        location.offset = -1;

        while (low <= high) {
            int mid = (low + high) / 2;
            // When low meets high, high is the insertion point, for example 4 for a word after
            // every entry when wordCount is 4.
            if (high == mid) {
                return high;
            }

            String firstWord = readWord(mid, location);
            if (firstWord == null) {
                return -1;
            }

            int cmp = word.compareToIgnoreCase(firstWord);
            if (cmp < 0) {
                high = mid;
            } else if (cmp > 0) {
                low = mid + 1;
            } else {
                // walk back to the first entry that matches
                int k = mid - 1;

                // Stops at the first earlier entry sorting strictly before the word; running past
                // entry 0 returns 0.
                while (k >= 0) {
                    firstWord = readWord(k, (Location) null);
                    if (firstWord != null && word.compareToIgnoreCase(firstWord) > 0) {
                        return k + 1;
                    }

                    --k;
                }

                return k + 1;
            }
        }

        return high;
	}
	
	public void close() {
		try {
			if (this.dataFile != null) {
				this.dataFile.close();
			}
			if (this.indexFile != null) {
				this.indexFile.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
