/*
 * Checks that FileUtils writes one id,name,size line per saved song to music_list.txt, in call
 * order. It also checks that createSDFile rejects, with IOException, a name that climbs out of its
 * folder.
 */
package me.dranoro.babynew.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.dranoro.babynew.Mp3Info;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
	@Test
	public void songListKeepsOneLinePerSongInOrder() throws Exception {
		FileUtils fu = new FileUtils();
		fu.saveSongInfo(new Mp3Info("7", "Twinkle", "4096"));
		fu.saveSongInfo(new Mp3Info("8", "Bee", "999"));
		assertEquals("7,Twinkle,4096\n8,Bee,999\n", fu.readSongInfo("music_list.txt"));
		try {
			fu.createSDFile("../x", "babymusic");
			fail("a name outside its folder was accepted");
		} catch (IOException expected) {
		}
	}
}
