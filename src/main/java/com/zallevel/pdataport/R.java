package com.zallevel.pdataport;

public final class R {
	private R() {}

	public static final class drawable {
		public static final int ic_launcher = 0x7F07008E;
		private drawable() {}
	}
	
	public static final class string {
		public static final int app_name = 0x7F0E004C;
		private string() {}
	}
	
	public static final class style {
		public static final int AppBaseTheme = 0x7F0F0005;
		public static final int AppTheme = 0x7F0F0006;
		private style() {}
	}
}
