package app.maze;

import unnamed.Callback;

public final class ResultListener implements Callback {
	// kết quả trả về true nếu hoàn thành
	boolean succeeded = false;
	// xác định đã trả về kết quả
	volatile boolean finished = false;

	public final void onResult(boolean result) {
		if (result) {
			System.out.println("callback----- trả thành công");
			this.succeeded = true;
			this.finished = true;
		} else {
			this.succeeded = false;
			this.finished = true;
			System.out.println("callback----- không hoàn thành trả");
		}
		
	}
}
