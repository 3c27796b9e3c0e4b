// Stand-in for a health-measuring device (no hardware): each reading it gives is put beforehand by whoever
// drives it (a test or the start) through putReading.
package healthmeter;

import java.util.HashMap;
import java.util.Map;

/**
 * 健康测量设备的替身：按指标连接，读取一次取走该指标的下一个读数
 * <p>
 * 指标名与各读数的值（依次）：HR 心率（次/分钟）；BP 高压、低压（mmHg）、脉搏（次/分钟）；
 * BO 血氧（%）；BS 血糖（mmol/L）；BMI 体重（公斤）、身高（CM）。
 */
public class HealthMeter {

	/** 各指标的下一个读数 */
	private static final Map<String, double[]> nextReadings = new HashMap<String, double[]>();

	/** 所连接的指标 */
	private final String index;

	private HealthMeter(String index) {
		this.index = index;
	}

	/**
	 * 放入指标的下一个读数（替换尚未读取的读数）
	 * 
	 * @param index
	 *            指标名：HR、BP、BO、BS、BMI
	 * @param values
	 *            读数的各值，顺序见类说明
	 */
	public static synchronized void putReading(String index, double... values) {
		nextReadings.put(index, values);
	}

	/**
	 * 连接测量指定指标的设备
	 * 
	 * @param index
	 *            指标名：HR、BP、BO、BS、BMI
	 */
	public static HealthMeter connect(String index) {
		return new HealthMeter(index);
	}

	/**
	 * 读取并取走该指标的下一个读数
	 * 
	 * @return 读数的各值，尚无读数时为null
	 */
	public double[] read() {
		synchronized (HealthMeter.class) {
			return nextReadings.remove(this.index);
		}
	}
}
