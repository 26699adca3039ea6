/*
 * Builds one shared job identity when the class loads, from environment variables and core config,
 * and renders it as a "key=value;" string. The name is fixed at construction: the Jenkins build
 * tag when JENKINS_URL is set, else the configured job name, else "local". The URL and web console
 * URL can be replaced later by any thread. Every read and write of them goes through one lock, so
 * getDescription sees both values as one pair.
 */
package com.belvodex.istf.exec.core.statistics;

import com.belvodex.istf.exec.commons.util.GenUtils;
import com.belvodex.istf.exec.core.config.CoreConfig;

/**
 * Job description holder. Provides access to jobs related information such as name etc..
 */
public final class JobDescription {

	private static final String JENKINS_BUILD_TAG = "BUILD_TAG";
	private static final String JENKINS_BUILD_URL = "BUILD_URL";
	private static final String JENKINS_URL = "JENKINS_URL";

	private static final String JOB_NAME_PROPERTY = "name";
	private static final String JOB_URL_PROPERTY = "url";
	private static final String WEB_CONSOLE_URL_PROPERTY = "webConsoleUrl";

	private static final String LOCAL_NAME = "local";
	private static final String SEPARATOR = ";";

	/**
	 * Eager singleton, so the environment and CoreConfig are read once, during class
	 * initialization.
	 */
	private static final JobDescription instance = new JobDescription();

	private final Object lock = new Object();
	private final String name;

	private String url;
	private String webConsoleUrl;

	private JobDescription() {
		String jenkinsUrl = GenUtils.getSystemEnv(JENKINS_URL);
		String istfJobName = CoreConfig.getInstance().getIstfJobName();
		if (!GenUtils.isBlank(jenkinsUrl)) {
			this.name = GenUtils.getSystemEnv(JENKINS_BUILD_TAG);
			// The URL is only seeded in the Jenkins branch; otherwise it stays null until setUrl
			// is called.
			this.url = GenUtils.getSystemEnv(JENKINS_BUILD_URL);
		} else if (!GenUtils.isBlank(istfJobName)) {
			this.name = istfJobName;
		} else {
			this.name = LOCAL_NAME;
		}
	}

	public static JobDescription getInstance() {
		return instance;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		synchronized (lock) {
			return url;
		}
	}

	public void setUrl(String url) {
		synchronized (lock) {
			this.url = url;
		}
	}

	public String getWebConsoleUrl() {
		synchronized (lock) {
			return webConsoleUrl;
		}
	}

	public void setWebConsoleUrl(String webConsoleUrl) {
		synchronized (lock) {
			this.webConsoleUrl = webConsoleUrl;
		}
	}

	public String getDescription() {
		synchronized (lock) {
			// Each non-null part adds "key=value;" and null parts are skipped, so name "local"
			// with no URLs gives "name=local;".
			return (name != null ? JOB_NAME_PROPERTY + "=" + name + SEPARATOR : "")
				+ (url != null ? JOB_URL_PROPERTY + "=" + url + SEPARATOR : "")
				+ (webConsoleUrl != null ? WEB_CONSOLE_URL_PROPERTY + "=" + webConsoleUrl + SEPARATOR : "");
		}
	}
}
