/*
 * Loads animation records from a binary stream into parallel arrays and maps each entry id to a
 * frame in one static frame table shared by all instances, so setFrameTable must run before any
 * getFrame call. Frame usage is tracked in long bitsets, with one bit per frame number.
 * loadAnimations makes one forward pass over a resource: it reads only the requested animations,
 * skips the rest by byte offsets, and then reads only the frames those animations mark.
 * releaseAnimations uses the same bitsets to release those frames again.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * アニメーションが使用するフレームリストをまとめます
 */
public final class Animation 
{
	// number of animation entries
	public short entryCount;
	// animation entry identifiers
	public short[] entryIds;
	// per-entry index lists
	public short[][] partIndices;
	// frame ids used by each animation entry
	public short[][] partLists;
	// number of int values
	public short intCount;
	// int values read after the entry lists
	public int[] intValues;
	// number of point entries
	public short pointCount;
	// two bytes per point entry
	public byte[] pointData;
	// one byte per point entry
	public byte[] pointFlags;
	// pointCount + 1 offsets
	public short[] pointOffsets;
	// number of rect values
	public short rectCount;
	// rect values
	public int[] rects;
	// number of masks
	public short maskCount;
	// one byte per mask
	public byte[] maskTypes;
	// one byte per mask
	public byte[] maskData;
	// maskCount + 1 offsets
	public short[] maskOffsets;
	// number of boxes
	public short boxCount;
	// two shorts per box
	public short[] boxes;
	// number of polygons
	public short polyCount;
	// number of segments
	public short segCount;
	// four shorts per polygon
	public short[] polyData;
	// four shorts per segment
	public short[] segData;
	// number of vertices
	public short vertexCount;
	// five bytes per vertex
	public byte[] vertexData;
	// frame table index for each entry
	public short[] entryOrder;
	// cache slots, one per entry
	public short[] cache;
	// frames shared by all animations
	public static Frame[] frameTable;

	
	/**
	 * Every field stays null or zero until readFrom fills it.
	 */
	public Animation()
	{
	}

	// set the shared frame table
	public static final void setFrameTable(Frame[] frames)
	{
		// The table is static, so every instance's getFrame indexes this same array.
		frameTable = frames;
	}

	/**
	 * 読み込んだデータの一部を解放する
	 */
	public final void releaseData()
	{
		// Only the bulk arrays are dropped. entryIds, partLists, entryOrder, the offset arrays and
		// the counts stay, so getFrame and markUsed keep working afterwards.
		intValues = null;
		pointData = null;
		pointFlags = null;
		rects = null;
		maskTypes = null;
		maskData = null;
		boxes = null;
		polyData = null;
		segData = null;
		vertexData = null;
	}

	/**
	 * DataInputStreamからアニメーションのデータを読み込む
	 * 
	 * @param dis アニメーションデータを読み込むストリーム
	 */
	public final void readFrom(DataInputStream dis) throws Exception
	{
		// short型の値を2byteでデコード
		entryCount = dis.readShort();
		// Every section is read in this fixed order, so one wrong count shifts every field read
		// after it.
		entryIds = new short[entryCount];
		entryOrder = new short[entryCount];
		partIndices = new short[entryCount][];
		partLists = new short[entryCount][];
		for(int i = 0; i < entryCount; i++)
		{
			entryIds[i] = dis.readShort();
			// entryOrder starts as a copy of the ids, so getFrame maps id n to frameTable[n].
			entryOrder[i] = entryIds[i];
		}

		for(int i = 0; i < entryCount; i++)
		{
			short numParts = dis.readShort();
			partIndices[i] = new short[numParts];
			for(int j = 0; j < numParts; j++)
			{
				partIndices[i][j] = dis.readShort();
			}
		}

		for(int i = 0; i < entryCount; i++)
		{
			// This length is one signed byte, so at most 127 entries fit; a negative value makes
			// the array allocation throw.
			byte size = dis.readByte();
			partLists[i] = new short[size];
			for(int j = 0; j < size; j++)
			{
				partLists[i][j] = dis.readShort();
			}
		}
		intCount = dis.readShort();
		intValues = new int[intCount];
		for(int i = 0; i < intCount; i++)
		{
			intValues[i] = dis.readInt();
		}
		pointCount = dis.readShort();
		// Two bytes per point, so pointCount 3 gives a 6-byte array. readFully fills it completely
		// or throws EOFException if the stream ends early.
		pointData = new byte[pointCount << 1];
		dis.readFully(pointData);
		pointFlags = new byte[pointCount];
		dis.readFully(pointFlags);

		// The table holds pointCount + 1 shorts, so even 0 points still reads one short.
		pointOffsets = new short[pointCount + 1];
		for(int i = 0; i < pointOffsets.length; i++)
		{
			pointOffsets[i] = dis.readShort();
		}
		rectCount = dis.readShort();
		rects = new int[rectCount];
		for(int i = 0; i < rectCount; i++)
		{
			rects[i] = dis.readInt();
		}
		maskCount = dis.readShort();
		maskTypes = new byte[maskCount];
		dis.readFully(maskTypes);
		maskData = new byte[maskCount];
		dis.readFully(maskData);
		maskOffsets = new short[maskCount + 1];
		for(int i = 0; i < maskOffsets.length; i++)
		{
			maskOffsets[i] = dis.readShort();
		}
		boxCount = dis.readShort();
		// Two shorts per box, so 4 boxes read 8 values.
		boxes = new short[boxCount << 1];
		for(int i = 0; i < boxes.length; i++)
		{
			boxes[i] = dis.readShort();
		}
		polyCount = dis.readShort();
		segCount = dis.readShort();
		// Both counts are read before either array, so all polygon shorts come before all segment
		// shorts in the stream.
		polyData = new short[polyCount << 2];
		segData = new short[segCount << 2];
		for(int i = 0; i < polyData.length; i++)
		{
			polyData[i] = dis.readShort();
		}
		for(int i = 0; i < segData.length; i++)
		{
			segData[i] = dis.readShort();
		}
		vertexCount = dis.readShort();
		// Five bytes per vertex, so 10 vertices take 50 bytes.
		vertexData = new byte[vertexCount * 5];
		dis.readFully(vertexData);
		// This creates the zeroed cache sized to entryCount; the returned copy is discarded.
		getCacheCopy();
	}

	/**
	 * リクエストされたアニメーションフレームを返す
	 * 
	 * @param id レンダリングに使用するアニメーションフレーム
	 */
	public final Frame getFrame(int id)
	{
		int index;
		// A linear search finds the first entry whose id matches, and entryOrder then gives its
		// frame table index.
		for(index = 0; (index < entryCount) && (entryIds[index] != id); index++);
		return frameTable[entryOrder[index]];
	}

	/**
	 *  現在のキャッシュ状態のコピーを作成して返す。<br>
	 *  キャッシュがまだ存在しない場合は空のキャッシュを用意する。
	 */
	public final short[] getCacheCopy()
	{
		// The cache is created lazily with one zero slot per entry. Each call returns a fresh
		// copy, so a caller can change the result without touching cache.
		if(cache == null)
			cache = new short[entryCount];
		short copy[] = new short[entryCount];
		System.arraycopy(cache, 0, copy, 0, entryCount);

		return copy;
	}

	/**
	 * このアニメーションが使用するフレーム番号をビットリストに記録する。
	 * 
	 * @param usedBits 使用中フレームのビットリスト
	 */
	public final void markUsed(long usedBits[])
	{
		for(int i = 0; i < entryIds.length; i++)
		{
			// Frame n sets bit n % 64 of word n / 64; frame 70 sets bit 6 of word 1. The array
			// must reach word (largest id) / 64.
			usedBits[entryIds[i] / 64] |= 1L << entryIds[i] % 64;
			for(int j = 0; j < partLists[i].length; j++)
			{
				usedBits[partLists[i][j] / 64] |= 1L << partLists[i][j] % 64;
			}
		}
	}

	/**
	 * 指定クラスのメンバー番号を重複なしで昇順に返す
	 */
	public static final int[] getUsedIndices(int i)
	{
		// One bit per animation id plus one spare word, so an animationCount of 64 gives 2 words.
		long usedBits[] = new long[ActorTable.animationCount / 64 + 1];
		for(int j = 0; j < usedBits.length; j++)
			usedBits[j] = 0L;

		// Setting bits collapses duplicate ids, and scanning the bits upward yields them in
		// ascending order.
		for(int k = ActorTable.animIdsByLevel[i].length - 1; k >= 0; k--)
		{
			short animId;
			usedBits[(animId = ActorTable.animIdsByLevel[i][k]) / 64] |= 1L << animId % 64;
		}

		int ai[];
		int i1 = 0;
		// The first pass counts the set bits so the result can be sized exactly; the second pass
		// fills it.
		for(int j1 = 0; j1 < ActorTable.animationCount; j1++)
			if((usedBits[j1 / 64] & 1L << j1 % 64) != 0L)
				i1++;

		ai = new int[i1];
		for(int k1 = 0,l1= 0; k1 < ActorTable.animationCount; k1++)
			if((usedBits[k1 / 64] & 1L << k1 % 64) != 0L)
				ai[l1++] = k1;

		return ai;
	}

	/**
	 * 指定クラスのメンバー番号を重複なしで昇順に返す。-1ならnull
	 */
	public static final int[] getIndicesOf(int i)
	{
		// -1 yields null instead of an array.
		if(i == -1)
			return null;
		long usedBits[] = new long[ActorTable.animationCount / 64 + 1];
		int j = 0;
		for(int k = ActorTable.animIdsByLevel[i].length - 1; k >= 0; k--)
		{
			short animId;
			usedBits[(animId = ActorTable.animIdsByLevel[i][k]) / 64] |= 1L << animId % 64;
		}

		// This fills a full-size scratch array in one pass, then copies only the first j values
		// into the result.
		int ai[] = new int[ActorTable.animationCount];
		for(int l1 = 0; l1 < ActorTable.animationCount; l1++)
			if((usedBits[l1 / 64] & 1L << l1 % 64) != 0L)
				ai[j++] = l1;

		int ai1[] = new int[j];
		System.arraycopy(ai, 0, ai1, 0, j);
		return ai1;
	}

	/**
	 * 指定アニメーションのデータと、それが使うフレームを解放する
	 */
	public static final void releaseAnimations(int indices[], Animation anims[], Frame frames[])
	{
		// All released animations mark into one bitset, so a frame shared by several of them is
		// released once.
		long usedBits[] = new long[frames.length / 64 + 1];
		for(int j = 0; j < indices.length; j++)
		{
			// Slots that hold no animation are skipped.
			if(anims[indices[j]] != null)
			{
				anims[indices[j]].markUsed(usedBits);
				anims[indices[j]].releaseData();
				System.out.println((new StringBuffer()).append("DEBUG >>\u3000\release m_animations[").append(j).append("]").toString());

			}
		}

		// frames[i] must be non-null for every marked i.
		for(int i = 0; i < frames.length; i++)
			if((usedBits[i / 64] & 1L << i % 64) != 0L)
				frames[i].release();

	}

	/**
	 * リソースから指定アニメーションと、それが使うフレームを読み込む
	 * (file layout: short animation count, short frame count, int byte offsets of the animations (count + 1),
	 * the animations (readFrom), int byte offsets of the frames (count + 1), the frames (Frame.readFrame))
	 * @return Animationの配列
	 */
	public static final Animation[] loadAnimations(String resourcePath, int indices[], Animation anims[], Frame frames[]) 
	{
		// Animations must be read in file order because the stream only moves forward.
		DataInputStream dis = new DataInputStream(Animation.class.getResourceAsStream(resourcePath));
		try {
			long usedBits[] = new long[frames.length / 64 + 1];
			short animCount = dis.readShort();
			short numEntries = dis.readShort();
			// There are animCount + 1 offsets, and animation j spans frameByteIndex[j] to
			// frameByteIndex[j + 1]; that difference is what gets skipped.
			int frameByteIndex[] = new int[animCount + 1];
			for (int i = 0; i < frameByteIndex.length; i++) {
				frameByteIndex[i] = dis.readInt();
			}

			// The loop below matches indices in ascending order, so sorting is needed first; note
			// that it reorders the caller's array. For indices {5, 2}, after sorting, j = 2 and
			// then j = 5 are read.
			sortIndices(indices);
			
			for (int nextIndex = 0, j = 0; j < anims.length; j++) {
				// nextIndex is clamped at the last position. For {2, 5, 7}, reading 7 leaves it at
				// 2, so no later j matches.
				if ((indices.length > 0) && (j == indices[nextIndex])) {
					anims[j] = new Animation();
					anims[j].readFrom(dis);
					System.out
							.println((new StringBuffer())
									.append("LoadAni >>>>>>>>>>>>> anim[").append(j)
									.append("]").toString());
					nextIndex++;
					if (nextIndex >= (indices.length - 1))
						nextIndex = indices.length - 1;
				} else if (j < animCount) {
					// Skipping stops at animCount, so anims may be longer than the file's table.
					dis.skipBytes(frameByteIndex[j + 1] - frameByteIndex[j]);
				}
			}

			// The frame offsets start right after the last animation record, which is only reached
			// if every record before it was read or skipped exactly.
			int aframeDataIndex[] = new int[numEntries + 1];
			for (int i = 0; i < aframeDataIndex.length; i++) {
				aframeDataIndex[i] = dis.readInt();
			}

			// Each loaded animation marks its entry ids and part frames, and only those frames are
			// read below.
			for (int i = 0; i < indices.length; i++) {
				anims[indices[i]].markUsed(usedBits);
				for (int j = 0; j < anims[indices[i]].entryIds.length; j++) {
					System.out.print(new StringBuffer().append("anim[").append(indices[i])
							.append("]").append(anims[indices[i]].entryIds[j])
							.append("\n").toString());
				}
			}
			
			// Unmarked frames are skipped by their byte span, so frames[i] keeps its previous
			// value for every unmarked i.
			for (int i = 0; (i < frames.length) && (i < aframeDataIndex.length - 1); i++) {
				if ((usedBits[i / 64] & (1L << i % 64)) == 0L)
					dis.skipBytes(aframeDataIndex[i + 1] - aframeDataIndex[i]);
				else {
					frames[i] = Frame.readFrame(dis);
					// With fastLoad, the frame is flagged as image-loaded right after it is read.
					if (GameCanvas.fastLoad)
						frames[i].setImageLoaded(true);
				}
			}

			dis.close();
		} catch (Exception exception) {
			// Any read error is printed and the stream is closed. anims is still returned, holding
			// whatever was read before the failure.
			exception.printStackTrace();
			try {
				dis.close();
			} catch (Exception closeException) {
			}
		}

		return anims;
	}

	/**
	 * 配列を昇順に並べ替える
	 */
	public static final void sortIndices(int indices[])
	{
		// This is an in-place bubble sort: each pass moves the smallest remaining value down to
		// position i - 1, so {5, 2, 7} becomes {2, 5, 7}.
		for(int i = 1; i < indices.length; i++) 
		{
			for(int j = indices.length - 1; j >= i; j--)
			{
				if(indices[j] < indices[j - 1]) 
				{
					int k = indices[j - 1];
					indices[j - 1] = indices[j];
					indices[j] = k;
				}
			}

		}
	}

}
