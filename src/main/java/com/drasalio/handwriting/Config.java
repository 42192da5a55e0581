package com.drasalio.handwriting;

/**
 * 运行配置：AI 接口、PC 连接与手写板设置
 * Defaults equal the fall-backs in MainActivity.readConfig.
 */
public class Config {

    /** An API provider template of the v4 settings, picked there by provider_index. */
    public static class ApiProvider {
        public final String label;
        public final String baseUrl;
        public final String defaultModel;

        public ApiProvider(String label, String baseUrl, String defaultModel) {
            this.label = label;
            this.baseUrl = baseUrl;
            this.defaultModel = defaultModel;
        }
    }

    /** The last entry is the custom provider, whose URL the user types. */
    public static final ApiProvider[] API_PROVIDERS = {
        new ApiProvider("OpenAI", "https://api.openai.com/v1", "gpt-4o"),
        new ApiProvider("通义千问", "https://dashscope.aliyuncs.com/compatible-mode", "qwen-vl-max"),
        new ApiProvider("智谱 GLM", "https://open.bigmodel.cn/api/paas/v4", "glm-4v-plus"),
        new ApiProvider("腾讯混元", "https://api.hunyuan.cloud.tencent.com/v1/chat/completions", "hunyuan-vision"),
        new ApiProvider("自定义", "", ""),
    };

    public String apiUrl = "https://api.openai.com/v1/chat/completions";
    public String apiKey = "";
    public String modelName = "gpt-4o";

    public String pcIp = "192.168.129.28";
    public int pcPort = 48159;
    public int pcHttpPort = 48158;
    public boolean useMath2Latex = false;

    public boolean whiteBackground = true;
    /** Stroke width in dp. */
    public float penWidth = 4f;
}
