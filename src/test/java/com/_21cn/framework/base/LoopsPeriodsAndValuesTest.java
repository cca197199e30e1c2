/*
 * Exercises three groups of small utilities: chunked loops that split an index range into
 * sub-ranges, calendar periods built around one date, and the text and equality of phone and bank
 * account values. Each test builds its objects, runs them and checks only the outcomes, so the
 * assertions record the exact ranges, dates and strings the rest of the code can rely on.
 */
package com._21cn.framework.base;

import static org.junit.Assert.*;

import com._21cn.framework.base.util.ChunkLoopHandler;
import com._21cn.framework.base.util.SmartChunkLoopHandler;
import com._21cn.framework.entity.Address;
import com._21cn.framework.entity.BankAccount;
import com._21cn.framework.entity.Period;
import com._21cn.framework.entity.PhoneNumber;
import com._21cn.framework.util.DateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicIntegerArray;

import org.junit.Test;

public class LoopsPeriodsAndValuesTest {
	@Test
	public void chunkLoopsDoEveryIndexOnceInTheirRanges() throws Exception {
		// loopDoRange may be called from several threads, so ranges go into a synchronized list
		// and each index is counted atomically. The list is sorted before the comparison because
		// the order of the calls is not fixed.
		final List<String> fixed = Collections.synchronizedList(new ArrayList<String>());
		final AtomicIntegerArray done = new AtomicIntegerArray(10);
		new ChunkLoopHandler(0, 10, 3) {
			public void loopDoRange(int start, int end) {
				fixed.add(start + "-" + end);
				for (int i = start; i < end; i++) {
					done.incrementAndGet(i);
				}
			}
		}.loopProcess();
		Collections.sort(fixed);
		// Ten indices in three chunks come out with sizes 4, 4 and 2. As strings, "8-10" still
		// sorts after "4-8".
		assertEquals(Arrays.asList("0-4", "4-8", "8-10"), fixed);
		// Every index counted exactly once shows the ranges neither overlap nor leave gaps.
		for (int i = 0; i < 10; i++) {
			assertEquals(1, done.get(i));
		}

		final List<Integer> starts = Collections.synchronizedList(new ArrayList<Integer>());
		final AtomicIntegerArray guided = new AtomicIntegerArray(100);
		new SmartChunkLoopHandler(0, 100, 4, true) {
			public void loopDoRange(int start, int end) {
				starts.add(start);
				for (int i = start; i < end; i++) {
					guided.incrementAndGet(i);
				}
			}
		}.loopProcess();
		Collections.sort(starts);
		// Only the first four starts are fixed. They fit chunks of a quarter of what is left,
		// rounded down: 100/4 is 25, 75/4 gives 18 so the next start is 43, and 57/4 gives 14 so
		// the next is 57.
		assertEquals(Arrays.asList(0, 25, 43, 57), starts.subList(0, 4));
		for (int i = 0; i < 100; i++) {
			assertEquals(1, guided.get(i));
		}
	}

	@Test
	public void periodsAroundADate() {
		Date day = DateUtil.parseDate("2026-05-20 15:30:00", "yyyy-MM-dd HH:mm:ss");
		Period month = Period.getCleanMonthPeriod(day);
		// A period prints as start ~ end, and a month ends on the first day of the next month.
		assertEquals("2026-05-01 ~ 2026-06-01", month.toString("yyyy-MM-dd"));
		assertTrue(month.inPeriod(day));
		assertEquals("2026-06-01 ~ 2026-07-01", month.getNextPeriod().toString("yyyy-MM-dd"));
		assertEquals("2026-04-01 ~ 2026-05-01", month.getPrevPeriod().toString("yyyy-MM-dd"));
		Period copy = (Period) month.clone();
		assertEquals(month, copy);
		assertEquals("2026-06-01 ~ 2026-07-01", copy.getNextPeriod().toString("yyyy-MM-dd"));
		// A May date falls in the season running from April to the start of July.
		assertEquals("2026-04-01 ~ 2026-07-01", Period.getCleanSeasonPeriod(day).toString("yyyy-MM-dd"));
		assertEquals("2027-01-01 ~ 2028-01-01", Period.getCleanYearPeriod(day).getNextPeriod().toString("yyyy-MM-dd"));
		Period today = Period.getCleanDayPeriod(day);
		assertEquals("2026-05-20 ~ 2026-05-21", today.toString("yyyy-MM-dd"));
		// The day period is expected to count as after a date equal to its own end.
		assertTrue(today.after(DateUtil.parseDate("2026-05-21")));
		assertTrue(Period.getCleanWeekPeriod(day).inPeriod(day));
	}

	@Test
	public void phoneAndBankAccountText() {
		// Area, number and extension are joined with dashes.
		assertEquals("020-12345678-801", new PhoneNumber("020", "12345678", "801").toString());
		BankAccount account = new BankAccount("Bank", "123", "Holder");
		assertEquals("Bank:Holder/123", account.toString());
		Address address = new Address();
		address.setCity("Guangzhou");
		address.setStreet("Tianhe Road 1");
		account.setAddress(address);
		assertEquals("Bank:Holder/123 :Guangzhou Tianhe Road 1", account.toString());
		// Equality ignores the address: an account with one equals a fresh account with the same
		// bank, number and holder.
		assertEquals(new BankAccount("Bank", "123", "Holder"), account);
	}
}
