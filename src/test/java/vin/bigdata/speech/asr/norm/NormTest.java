/*
 * Tests Norm.normAll, which rewrites spoken Vietnamese as written text. It turns number words into
 * digits, including years, decimals, percent and units, and capitalises proper names. A group of
 * number words it cannot read makes it throw instead of returning text.
 */
package vin.bigdata.speech.asr.norm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The normaliser on the dictionaries shipped in src/main/assets, read through the app's Context. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NormTest {

	@Test
	public void spokenNumbersBecomeDigitsAndNamesGetTheirCapitals() {
		Norm norm = new Norm(RuntimeEnvironment.getApplication());
		assertEquals("25", norm.normAll("hai mươi lăm"));
		// The sentence-initial capital of "Ông" is dropped while the name and the place gain
		// capitals, so capitalisation follows the words rather than their position.
		assertEquals("ông Nguyễn Văn An sống ở Hà Nội 25 năm",
				norm.normAll("Ông nguyễn văn an sống ở hà nội hai mươi lăm năm"));
		// The "[SEP]" marker becomes a newline, and the space before it is removed.
		assertEquals("tôi ở quận Cầu Giấy\n", norm.normAll("tôi ở quận cầu giấy [SEP]"));
	}

	@Test
	public void yearsLinkingWordsDecimalsUnitsAndPronouns() {
		Norm norm = new Norm(RuntimeEnvironment.getApplication());
		assertEquals("tháng 3 năm 2020", norm.normAll("tháng ba năm hai nghìn hai mươi"));
		// Groups of millions, thousands and units are joined with zero padding: two million,
		// twenty-three thousand, forty-nine gives 2023049.
		assertEquals("năm nay 2023049 người", norm.normAll("năm nay hai triệu hai mươi ba nghìn bốn mươi chín người"));
		// "linh" marks an empty tens place, so one hundred linh five gives 105.
		assertEquals("105 người", norm.normAll("một trăm linh năm người"));
		assertEquals("3.5 độ", norm.normAll("ba phẩy năm độ"));
		assertEquals("tăng 20 % nữa, chạy 5 km mỗi ngày", norm.normAll("tăng hai mươi phần trăm nữa, chạy năm ki lô mét mỗi ngày"));
		// "ba" after "anh" stays a word and is not read as 3.
		assertEquals("anh ba đi", norm.normAll("anh ba đi"));
	}

	@Test
	public void millionsEndingInThousandsAndHundredsWithTheirTens() {
		Norm norm = new Norm(RuntimeEnvironment.getApplication());
		// Thousands directly after millions are padded to three digits, so 2 million plus 3
		// thousand gives 2003000.
		assertEquals("giá 2003000 đồng", norm.normAll("giá hai triệu ba nghìn đồng"));
		// A digit word right after "trăm", with no "linh", fills the tens place: two hundred four
		// gives 240, unlike the 105 above.
		assertEquals("240 người", norm.normAll("hai trăm bốn người"));
	}

	/** Five number words whose middle pair is no dictionary entry are no number, not 0. */
	@Test
	public void groupTheDictionaryCannotReadIsRefused() {
		Norm norm = new Norm(RuntimeEnvironment.getApplication());
		assertThrows(ArithmeticException.class, () -> norm.normAll("ba trăm hai ba bốn người"));
	}
}
