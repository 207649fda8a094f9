package org.miterio.platform;

public final class R {
	private R() {}

	public static final class xml {
		private xml() {}
		public static int hwm_share_paths = 2131689473;
	}

	public static final class string {
		private string() {}
		public static int hwm_invitation_chooser = 2131492903;
		public static int hwm_invitation_text = 2131492904;
		public static int hwm_result_chooser = 2131492905;
		public static int hwm_result_clip_label = 2131492906;
	}
}
