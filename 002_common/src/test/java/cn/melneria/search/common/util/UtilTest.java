package cn.melneria.search.common.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class UtilTest {

	@Test
	public void replaceSpeCharDropsInvisibleChars() {
		assertEquals("ab\r\n\tc", DataUtils.replaceSpeChar("a\u0000b\r\n\t\ufeffc\u0007"));
		String clean = "{\"k\":\"值\"}";
		assertSame(clean, DataUtils.replaceSpeChar(clean));
		assertNull(DataUtils.replaceSpeChar(null));
	}

	@Test
	public void binaryTransformerRoundTrip() throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ints", new int[] { 1, 2 });
		map.put("doubles", new double[] { 0.5 });
		map.put("names", new String[] { "a", null });
		map.put("flag", Boolean.TRUE);
		map.put("ch", 'x');
		map.put("price", new BigDecimal("12.30"));
		map.put("time", new Date(5000L));
		map.put("list", Arrays.asList(1L, (short) 2, (byte) 3, 4f, "五"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new BinaryTransformer().marshal(map, out);
		Map<?, ?> back = (Map<?, ?>) new BinaryTransformer().unmarshal(new ByteArrayInputStream(out.toByteArray()));

		assertEquals(Arrays.asList(1, 2), back.get("ints"));
		assertEquals(Arrays.asList(0.5d), back.get("doubles"));
		assertEquals(Arrays.asList("a", null), back.get("names"));
		assertEquals(Boolean.TRUE, back.get("flag"));
		assertEquals('x', back.get("ch"));
		assertEquals("12.30", back.get("price"));
		assertEquals(new Date(5000L), back.get("time"));
		assertEquals(Arrays.asList(1L, (short) 2, (byte) 3, 4f, "五"), (List<?>) back.get("list"));
	}
}
