/*
 * Holds one static camera whose target is the screen centre and whose position is the top-left
 * corner of a 128 by 160 view. moveCamera clamps the target to the map, and also to mapBounds when
 * clamped is set. It then either eases toward that target or jumps to it, and writes the visible
 * rectangle into viewRect. All of this state is static, so MapRenderer.map must be set before
 * moveCamera runs.
 */
package unnamed;

public final class Camera
{
	// desired horizontal camera target
	public static int targetX;
	// desired vertical camera target
	public static int targetY;
	// camera x position in pixels
	public static int cameraX;
	// camera y position in pixels
	public static int cameraY;
	// short array storing current viewport rectangle
	public static short[] viewRect;
	// short array storing extra camera bounds
	public static short[] mapBounds;
	// whether the extra bounds in mapBounds apply
	public static boolean clamped;
	// actor the camera focuses on
	public static Actor focus;

	static 
	{
		// The target starts at the view centre, half of 128 by 160.
		targetX = 64;
		targetY = 80;
		viewRect = new short[4];
		mapBounds = new short[4];
	}
	/**
	 * 目標座標に合わせてカメラ位置を更新し、
	 * 表示範囲を設定する
	 * 
	 * @param moveFlag trueなら目標へ徐々に近づけ、falseなら即座に移動する
	 */
	public static final void moveCamera(boolean moveFlag)
	{
		// This turns the centre target into a top-left corner.
		int targetScreenX = targetX - 64;
		int targetScreenY = targetY - 80;
		// スクロール処理
		{
			// 追加の境界が有効ならその範囲にも制限する
			if(clamped)
			{
				// mapBounds holds left, top, right and bottom. The map limits are applied after
				// it, so they take priority over mapBounds.
				if(targetScreenX < mapBounds[0])
					targetScreenX = mapBounds[0];
				// The upper limit sits one below right minus 128, so a right edge of 512 caps x at
				// 383.
				if(targetScreenX >= mapBounds[2] - 128)
					targetScreenX = (mapBounds[2] - 128) - 1;
				if(targetScreenY < mapBounds[1])
					targetScreenY = mapBounds[1];
				if(targetScreenY >= mapBounds[3] - 160)
					targetScreenY = (mapBounds[3] - 160) - 1;
				if(targetScreenX < 0)
					targetScreenX = 0;
				if(targetScreenX >= MapRenderer.map.pixelWidth - 128)
					targetScreenX = (MapRenderer.map.pixelWidth - 128) - 1;
				if(targetScreenY < 0)
					targetScreenY = 0;
				if(targetScreenY >= MapRenderer.map.pixelHeight - 160)
					targetScreenY = (MapRenderer.map.pixelHeight - 160) - 1;
			} else
			{
				if(targetScreenX < 0)
					targetScreenX = 0;
				if(targetScreenX >= MapRenderer.map.pixelWidth - 128)
					targetScreenX = (MapRenderer.map.pixelWidth - 128) - 1;
				if(targetScreenY < 0)
					targetScreenY = 0;
				if(targetScreenY >= MapRenderer.map.pixelHeight - 160)
					targetScreenY = (MapRenderer.map.pixelHeight - 160) - 1;
			}
			int diffX;
			int diffY;
			int accelX;
			int accelY;

			if(moveFlag)
			{
				// 目標との差を計算
				diffX = targetScreenX - cameraX;
				diffY = targetScreenY - cameraY;
				
				// 差の絶対値
				accelX = diffX < 0 ? -diffX : diffX;
				accelY = diffY < 0 ? -diffY : diffY;
				
				// 大きい方の差を30に制限し、比率を保つ
				if((accelX > accelY))
				{
					if((accelX > 30))
					{
						// The minor axis is scaled by an 8.8 fixed-point ratio to keep the
						// direction. For example, (60, 20) gives a ratio of 85 and becomes (30,
						// 9).
						int ratio = (diffY << 8) / diffX;
						diffX = diffX > 0 ? 30 : -30;
						diffY = diffX * ratio >> 8;
					}
				} else
				if((accelX < accelY) && (accelY > 30))
				{
					int ratio = (diffX << 8) / diffY;
					diffY = diffY > 0 ? 30 : -30;
					diffX = diffY * ratio >> 8;

				}
				// Gaps over 5 pixels close by half, so a gap of 30 moves 15; smaller gaps snap at
				// once.
				if(Math.abs(diffX) > 5)
					cameraX += diffX / 2;
				else
					cameraX += diffX;
				if(Math.abs(diffY) > 5)
					cameraY += diffY / 2;
				else
					cameraY += diffY;
			} else
			{
				cameraX = targetScreenX;
				cameraY = targetScreenY;
				// Jump mode writes the clamped position back to the target, so later eased moves
				// start from it.
				targetX = cameraX + 64;
				targetY = cameraY + 80;
			}
		}
		// viewRect holds left, top, right and bottom of the visible area, cast to short.
		viewRect[0] = (short)cameraX;
		viewRect[1] = (short)cameraY;
		viewRect[2] = (short)(cameraX + 128);
		viewRect[3] = (short)(cameraY + 160);
	}

	/**
	 * カメラの目標座標を設定する
	 * 
	 * @param x カメラ中心の目標座標(X座標)
	 * @param y カメラ中心の目標座標(Y座標)
	 */
	public static final void setTarget(int x, int y)
	{
		targetX = x;
		targetY = y;
	}
}
