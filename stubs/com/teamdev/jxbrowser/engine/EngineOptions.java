/*
 * Stand-in for JxBrowser's EngineOptions (JxBrowser is not to be had). WebView has no licence key,
 * language, Chromium switches, sandbox or web-security settings, and it already plays media and
 * opens local files, so the builder keeps only the user data directory.
 */
package com.teamdev.jxbrowser.engine;

import java.nio.file.Path;

public final class EngineOptions {
	private final Path userDataDir;

	private EngineOptions(Path userDataDir) {
		this.userDataDir = userDataDir;
	}

	Path userDataDir() {
		return this.userDataDir;
	}

	public static Builder newBuilder(RenderingMode mode) {
		return new Builder();
	}

	public static final class Builder {
		private Path userDataDir;

		public Builder licenseKey(String key) {
			return this;
		}

		public Builder language(Language language) {
			return this;
		}

		public Builder userDataDir(Path dir) {
			this.userDataDir = dir;
			return this;
		}

		public Builder addSwitch(String chromiumSwitch) {
			return this;
		}

		public Builder enableAutoplay() {
			return this;
		}

		public Builder allowFileAccessFromFiles() {
			return this;
		}

		public Builder disableWebSecurity() {
			return this;
		}

		public Builder disableSandbox() {
			return this;
		}

		public EngineOptions build() {
			return new EngineOptions(this.userDataDir);
		}
	}
}
