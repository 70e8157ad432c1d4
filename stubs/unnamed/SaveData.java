package unnamed;

/** Stand-in for the portal SDK's purchase record: a plain bean of the fields the code reads and writes. */
public class SaveData {
	private int version, firstNumber, secondNumber, thirdNumber;
	private String firstText = "", secondText = "", thirdText = "", fourthText = "", fifthText = "";
	private boolean flag;
	private long longValue;

	public int getVersion() { return version; }
	public void setVersion(int v) { version = v; }
	public int getFirstNumber() { return firstNumber; }
	public void setFirstNumber(int v) { firstNumber = v; }
	public int getSecondNumber() { return secondNumber; }
	public void setSecondNumber(int v) { secondNumber = v; }
	public int getThirdNumber() { return thirdNumber; }
	public void setThirdNumber(int v) { thirdNumber = v; }
	public String getFirstText() { return firstText; }
	public void setFirstText(String v) { firstText = v; }
	public String getSecondText() { return secondText; }
	public void setSecondText(String v) { secondText = v; }
	public String getThirdText() { return thirdText; }
	public void setThirdText(String v) { thirdText = v; }
	public String getFourthText() { return fourthText; }
	public void setFourthText(String v) { fourthText = v; }
	public String getFifthText() { return fifthText; }
	public void setFifthText(String v) { fifthText = v; }
	public boolean isFlag() { return flag; }
	public void setFlag(boolean v) { flag = v; }
	public long getLongValue() { return longValue; }
	public void setLongValue(long v) { longValue = v; }
}
