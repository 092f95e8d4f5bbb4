/*
 * Stand-in for an outside social-network share SDK's share request, not a rebuild of it: the
 * text and the link to share, made with its builder b_2.
 */
package h1;

import android.net.Uri;

public class f_2 {
	public final String quote;
	public final Uri link;

	f_2(b_2 builder) {
		quote = builder.quote;
		link = builder.link;
	}

	public static class b_2 {
		String quote;
		Uri link;

		public b_2 s(String quote) {
			this.quote = quote;
			return this;
		}

		public b_2 h(Uri link) {
			this.link = link;
			return this;
		}

		public f_2 r() {
			return new f_2(this);
		}
	}
}
