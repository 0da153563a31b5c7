package unnamed;

// 가비지 컬렉션 관련 도구
public final class GcUtil{

	// 파츠 종류 
	public static final String[] partNames = new String[] { "leg", // 다리 
															"body", // 몸통 
															"head", // 머리 
															"hat", // 모자 
															"eye", // 눈 
															"hair", // 헤어 
															"wing",   // 날개 
	};

	/**
	 * This only requests a collection; the JVM may ignore it.
	 */
	public static void collectGarbage(){
		System.gc();
	}
}
