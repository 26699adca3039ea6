package com.belvodex.istf.webdriver.video;

import java.io.File;
import java.util.Optional;

/**
 * Looks up and removes recorded media files by session id.
 */
public interface IVideoManager {
	/**
	 * Returns the media file
	 * @param sessionId file name
	 * @return Optional<File>
	 */
	Optional<File> get (String sessionId);

	/**
	 * Removes the media file
	 * @return Optional<Boolean>
	 */
	Optional<Boolean> delete (String sessionId);

}
