package qualevan.cordova.plugin;

/**
 * 一个可选项: optionsList 中的 key 和它的显示文字
 */
public class OptionsObject {
	public String key;
	public String value;
}
