/*
 * Turns a byte model index into a category and a variant, then looks up a level for that index in
 * the shared codeCache. Indices 0–13, 14–27 and 28–31 form ranges that share one category, where
 * each odd/even pair maps to the same variant. Each index from 32 to 66 that is listed gets its
 * own category, with variant 0. Indices not listed, such as 42, 53 or any negative value, keep
 * category and variant at 0.
 */
package unnamed;

// 유닛 모델 정보
public final class ModelIndex{

	public ModelIndex(final byte modelIdx){
		level = 0;
		switch (modelIdx){
			case 0:
			case 2:
			case 4:
			case 6:
			case 8:
			case 10:
			case 12:
				category = 50;
				// Odd and even indices share a variant. For example, 8 and 9 both give 8 / 2 = 4,
				// so this range yields variants 0 to 6.
				variant = (byte) (modelIdx / 2);
				break;
			case 1:
			case 3:
			case 5:
			case 7:
			case 9:
			case 11:
			case 13:
				category = 50;
				variant = (byte) (modelIdx / 2);
				break;
			case 14:
			case 16:
			case 18:
			case 20:
			case 22:
			case 24:
			case 26:
				category = 0;
				// The range is rebased at 14. For example, 17 gives (17 − 14) / 2 = 1, which is
				// the same variant as 16.
				variant = (byte) ((modelIdx - 14) / 2);
				break;
			case 15:
			case 17:
			case 19:
			case 21:
			case 23:
			case 25:
			case 27:
				category = 0;
				variant = (byte) ((modelIdx - 14) / 2);
				break;
			case 28:
			case 30:
				category = 2;
				// Only two variants come from this range: 28 and 29 give 0, and 30 and 31 give 1.
				variant = (byte) ((modelIdx - 28) / 2);
				break;
			case 29:
			case 31:
				category = 2;
				variant = (byte) ((modelIdx - 28) / 2);
				break;
			// From here on, each listed index picks a distinct category with variant 0. Unlisted
			// indices in this stretch fall through the switch without matching.
			case 32:
				category = 71;
				variant = 0;
				break;
			case 33:
				category = 72;
				variant = 0;
				break;
			case 34:
				category = 73;
				variant = 0;
				break;
			case 35:
				category = 74;
				variant = 0;
				break;
			case 36:
				category = 75;
				variant = 0;
				break;
			case 37:
				category = 76;
				variant = 0;
				break;
			case 38:
				category = 77;
				variant = 0;
				break;
			case 39:
				category = 14;
				variant = 0;
				break;
			case 40:
				category = 78;
				variant = 0;
				break;
			case 41:
				category = 79;
				variant = 0;
				break;
			case 44:
				category = 93;
				variant = 0;
				break;
			case 45:
				category = 94;
				variant = 0;
				break;
			case 46:
				category = 95;
				variant = 0;
				break;
			case 47:
				category = 96;
				variant = 0;
				break;
			case 48:
				category = 97;
				variant = 0;
				break;
			case 49:
				category = 98;
				variant = 0;
				break;
			case 50:
				category = 99;
				variant = 0;
				break;
			case 51:
				category = 100;
				variant = 0;
				break;
			case 54:
				category = 104;
				variant = 0;
				break;
			case 55:
				category = 105;
				variant = 0;
				break;
			case 56:
				category = 106;
				variant = 0;
				break;
			case 59:
				category = 108;
				variant = 0;
				break;
			case 61:
				category = 113;
				variant = 0;
				break;
			case 62:
				category = 114;
				variant = 0;
				break;
			case 63:
				category = 115;
				variant = 0;
				break;
			case 64:
				category = 124;
				variant = 0;
				break;
			case 65:
				category = 125;
				variant = 0;
				break;
			case 66:
				category = 126;
				variant = 0;
				break;
		}
		try{
			// The cache key is the decimal text of the index, so index 17 looks up "17". The catch
			// gives level 40 when the lookup or parse throws, which includes calling toString on a
			// null entry.
			level = Integer.parseInt(codeCache.get(String.valueOf(modelIdx)).toString());
		} catch (Exception e){
			level = 40;
		}
	}

	public byte category;
	public byte variant;
	public int level;
	/**
	 * This cache is static, so all instances share it. It must be filled before construction, or
	 * every index gets level 40.
	 */
	public static Cache codeCache = new Cache();
}
