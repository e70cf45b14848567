package com.alrodex.chn.resources;

public final class R {
	private R() {
	}
	public final static class drawable {
		private drawable() {
		}
		
		public static final int p100 = 0x7f0701ac;
		public static final int p1250 = 0x7f0701ad;
		public static final int p2600 = 0x7f0701ae;
		public static final int p600 = 0x7f0701af;
	}
	
	public final static class array {
		public final static int kb_item_name = 0x7f020005;
		public final static int kb_item_icon = 0x7f020004;
		public final static int kb_item_code = 0x7f020002;
		public final static int kb_item_point = 0x7f020006;
		public final static int kb_item_detail = 0x7f020003;
		
		private array() {
		}
	}
	
	public final static class string {
		public final static int kb_point_unit_front = 0x7f110099;
		public final static int kb_point_unit = 0x7f110098;
		
		private string() {
		}
	}
	
	public final static class bool {
		public final static int kb_monthly_limit = 0x7f040006;
		
		private bool() {
		}
	}
}
