/*
 * Stand-in for an outside social-network share SDK's share request, not a rebuild of it: the
 * text and the link to share, made with its Builder.
 */
package share;

import android.net.Uri;

public class ShareRequest {
	public final String quote;
	public final Uri link;

	ShareRequest(Builder builder) {
		quote = builder.quote;
		link = builder.link;
	}

	public static class Builder {
		String quote;
		Uri link;

		public Builder setQuote(String quote) {
			this.quote = quote;
			return this;
		}

		public Builder setLink(Uri link) {
			this.link = link;
			return this;
		}

		public ShareRequest build() {
			return new ShareRequest(this);
		}
	}
}
