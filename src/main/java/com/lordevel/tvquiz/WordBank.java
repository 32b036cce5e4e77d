/*
 * Holds a fixed bank of multiple-choice quiz items for Chinese and English, split into six
 * difficulty levels per language and built once as static arrays. Each item carries a question,
 * its correct answer, an explanation and its distractors. In the tables shown, every level has six
 * items and every item has three distractors. Callers read a level through chinese or english,
 * which clamp the requested level into 1..6 and hand back the stored row directly. Nothing here
 * shuffles options, so merging the correct answer with the distractors into a choice list is left
 * to the caller.
 */
package com.lordevel.tvquiz;

/**
 * 本地题库：中文和英语各按等级 1-6 分组。
 */
public final class WordBank {

    /** 一题：题干、正确答案、解析、干扰项（3 个）。 */
    public static final class Item {
        /**
         * Question text, which may contain a blank marked by brackets or underscores that the
         * answers fill.
         */
        public final String prompt;
        /**
         * Kept apart from the distractors, so an answer can be checked by comparing the chosen
         * string with this field.
         */
        public final String correct;
        /**
         * Shown alongside the answer; it is plain text with no link back to the options.
         */
        public final String explain;
        /**
         * The varargs array from it() is stored as given, not copied, and its contents stay
         * mutable even though the field is final.
         */
        public final String[] wrong;
        /**
         * Package-private, so items are created inside this package; in this class they are all
         * built through it().
         */
        Item(String prompt, String correct, String explain, String[] wrong) {
            this.prompt = prompt; this.correct = correct; this.explain = explain; this.wrong = wrong;
        }
    }

    /**
     * Argument order is prompt, correct answer, explanation, then any number of distractors
     * collected into one array. For example, the first level-1 Chinese entry passes three trailing
     * strings and so yields a wrong array of length 3.
     */
    private static Item it(String prompt, String correct, String explain, String... wrong) {
        return new Item(prompt, correct, explain, wrong);
    }

    // 中文，level 1..6（index 0 占位）
    private static final Item[][] CN = {
        null,
        {
            it("「大」的反义词是？", "小", "「大」和「小」意思相反。", "多", "高", "长"),
            it("「上」的反义词是？", "下", "「上」和「下」表示相反的方位。", "左", "前", "里"),
            it("一（  ）小鸟，括号里填哪个量词？", "只", "说动物常用量词「只」，如一只小鸟。", "条", "头", "片"),
            it("「日」字一共有几笔？", "4", "笔顺是竖、横折、横、横，共 4 画。", "3", "5", "6"),
            it("「白」的反义词是？", "黑", "「白」和「黑」是相反的颜色。", "红", "亮", "清"),
            it("下面哪个是整体认读音节？", "yi", "yi 是整体认读音节，不用拼读。", "b", "ai", "zh"),
        },
        {
            it("「高兴」的近义词是？", "快乐", "「高兴」和「快乐」都表示心情好。", "难过", "生气", "安静"),
            it("「仔细」的近义词是？", "认真", "「仔细」和「认真」都表示不马虎。", "粗心", "马虎", "急忙"),
            it("「一行树」中的「行」读什么？", "háng", "表示排列成行列时读 háng。", "xíng", "hàng", "xìng"),
            it("「床前明月光」的下一句是？", "疑是地上霜", "出自李白《静夜思》。", "低头思故乡", "举头望明月", "处处闻啼鸟"),
            it("一（  ）彩虹，括号里填哪个量词？", "道", "常说「一道彩虹」。", "条", "只", "片"),
            it("「春眠不觉晓」的作者是？", "孟浩然", "出自孟浩然《春晓》。", "李白", "杜甫", "白居易"),
        },
        {
            it("「骄傲」的反义词是？", "谦虚", "「骄傲」指自以为了不起，反义是「谦虚」。", "傲慢", "得意", "自满"),
            it("「亡羊补牢」的意思是？", "出问题后及时补救", "羊丢了再修羊圈，比喻出了问题及时想办法补救。", "事先做好准备", "做事半途而废", "丢了东西很难过"),
            it("「独在异乡为异客」的下一句是？", "每逢佳节倍思亲", "出自王维《九月九日忆山东兄弟》。", "遍插茱萸少一人", "遥知兄弟登高处", "春风送暖入屠苏"),
            it("「鲜艳」的近义词是？", "艳丽", "「鲜艳」和「艳丽」都形容颜色鲜亮好看。", "暗淡", "朴素", "灰暗"),
            it("「不但……而且……」表示什么关系？", "递进", "后一层意思比前一层更进一层，是递进关系。", "转折", "因果", "并列"),
            it("「知有儿童挑促织」中「促织」指什么？", "蟋蟀", "促织就是蟋蟀，出自叶绍翁《夜书所见》。", "蜘蛛", "蜻蜓", "纺织娘"),
        },
        {
            it("「胸有成竹」比喻什么？", "做事前已有周密打算", "原指画竹前心中已有竹子的形象，比喻做事之前已有通盘考虑。", "心里十分慌张", "竹子长得很好", "画画技术很差"),
            it("「不识庐山真面目」的下一句是？", "只缘身在此山中", "出自苏轼《题西林壁》。", "横看成岭侧成峰", "远近高低各不同", "一览众山小"),
            it("「一丝不苟」中「苟」的意思是？", "随便、马虎", "「一丝不苟」指做事认真，一点儿不马虎。", "如果", "苟且偷生", "姓氏"),
            it("「坚定」的反义词是？", "动摇", "「坚定」指立场不动摇，反义是「动摇」。", "坚决", "坚强", "稳固"),
            it("下面哪一句是比喻句？", "弯弯的月亮像小船", "把月亮比作小船，有本体和喻体。", "月亮升起来了", "月亮真圆啊", "我看见了月亮"),
            it("《题西林壁》的作者是？", "苏轼", "《题西林壁》是苏轼游庐山时写的。", "李白", "陆游", "王安石"),
        },
        {
            it("「举一反三」出自哪部书？", "《论语》", "语出《论语·述而》「举一隅不以三隅反」。", "《孟子》", "《庄子》", "《史记》"),
            it("「春风又绿江南岸」的下一句是？", "明月何时照我还", "出自王安石《泊船瓜洲》。", "钟山只隔数重山", "京口瓜洲一水间", "泊船瓜洲江上"),
            it("「囫囵吞枣」比喻什么？", "不加分析地笼统接受", "把枣整个吞下去，比喻读书等不经分析地全盘接受。", "吃东西很快", "做事非常仔细", "读书十分专心"),
            it("「居然」的近义词是？", "竟然", "「居然」和「竟然」都表示出乎意料。", "果然", "当然", "仍然"),
            it("「差不多」的「差」读什么？", "chà", "表示「不相同、欠缺」时读 chà。", "chā", "chāi", "cī"),
            it("「我把作业写完了」改成被字句是？", "作业被我写完了", "把字句改被字句，把受动对象「作业」提到前面。", "我被作业写完了", "作业把我写完了", "我把作业被写完了"),
        },
        {
            it("「粉骨碎身浑不怕」的下一句是？", "要留清白在人间", "出自于谦《石灰吟》。", "千锤万凿出深山", "烈火焚烧若等闲", "任尔东南西北风"),
            it("「伯牙鼓琴」中「善哉」的意思是？", "好啊", "「善哉」是赞叹语，相当于「好啊」。", "善良啊", "擅长啊", "真可惜"),
            it("「锲而不舍」的近义词是？", "坚持不懈", "「锲而不舍」指不断雕刻不放弃，比喻有恒心。", "半途而废", "浅尝辄止", "朝三暮四"),
            it("「孰为汝多知乎」中「孰」的意思是？", "谁", "「孰」在文言里常作疑问代词，意思是「谁」。", "什么", "怎么", "哪里"),
            it("下面哪一句用了夸张？", "飞流直下三千尺", "「三千尺」是极度夸大，属于夸张。", "两个黄鹂鸣翠柳", "春眠不觉晓", "处处闻啼鸟"),
            it("《西游记》的作者是？", "吴承恩", "明代吴承恩所著。", "罗贯中", "施耐庵", "曹雪芹"),
        },
    };

    // 英语，level 1..6（index 0 占位）
    private static final Item[][] EN = {
        null,
        {
            it("「apple」的意思是？", "苹果", "apple = 苹果。", "香蕉", "橘子", "葡萄"),
            it("「red」的意思是？", "红色", "red = 红色。", "蓝色", "绿色", "黄色"),
            it("「cat」的意思是？", "猫", "cat = 猫。", "狗", "鸟", "鱼"),
            it("「seven」表示数字几？", "7", "seven = 7。", "6", "8", "9"),
            it("「book」的意思是？", "书", "book = 书。", "书包", "桌子", "铅笔"),
            it("字母表里 B 后面是哪个字母？", "C", "A, B, C… 所以 B 后面是 C。", "A", "D", "E"),
        },
        {
            it("「dog」的意思是？", "狗", "dog = 狗。", "猫", "猪", "牛"),
            it("「blue」的意思是？", "蓝色", "blue = 蓝色。", "黑色", "白色", "红色"),
            it("five + three 用英语说是？", "eight", "5 + 3 = 8，eight。", "six", "seven", "nine"),
            it("「pencil」的意思是？", "铅笔", "pencil = 铅笔。", "钢笔", "橡皮", "尺子"),
            it("「teacher」的意思是？", "老师", "teacher = 老师。", "学生", "医生", "司机"),
            it("I ___ a pupil. 空格填什么？", "am", "主语 I 搭配 be 动词 am。", "is", "are", "be"),
        },
        {
            it("「Monday」的意思是？", "星期一", "Monday = 星期一。", "星期二", "星期日", "星期三"),
            it("「library」的意思是？", "图书馆", "library = 图书馆。", "实验室", "操场", "教室"),
            it("She ___ to school every day.", "goes", "第三人称单数、一般现在时，动词加 -es。", "go", "going", "gone"),
            it("「big」的反义词是？", "small", "big（大）↔ small（小）。", "tall", "long", "old"),
            it("「two」对应的序数词是？", "second", "第二是 second，属于不规则变化。", "twice", "twoth", "seconde"),
            it("How ___ are you? 问年龄用哪个词？", "old", "How old are you? 用来问年龄。", "much", "many", "long"),
        },
        {
            it("There ___ some milk in the cup.", "is", "milk 不可数，be 动词用 is。", "are", "have", "has"),
            it("「tomato」的复数形式是？", "tomatoes", "以 o 结尾的有生命名词常加 -es。", "tomatos", "tomato", "tomatoeses"),
            it("句子里有 yesterday，通常用什么时态？", "一般过去时", "yesterday 是过去时间标志，谓语用过去式。", "一般现在时", "一般将来时", "现在进行时"),
            it("「weather」的意思是？", "天气", "weather = 天气；注意别和 whether（是否）混淆。", "是否", "羽毛", "星期"),
            it("「child」的复数形式是？", "children", "child 是不规则名词，复数为 children。", "childs", "childes", "childrens"),
            it("He is ___ than me.", "taller", "有 than 用比较级，tall → taller。", "tall", "tallest", "more tall"),
        },
        {
            it("I ___ my homework last night.", "did", "last night 表过去，用 do 的过去式 did。", "do", "does", "am doing"),
            it("「be good at」的意思是？", "擅长", "be good at = 擅长某事。", "对……好", "喜欢", "忙于"),
            it("December 是一年中的第几个月？", "12", "December = 十二月。", "10", "11", "1"),
            it("「interesting」意思最接近的反义词是？", "boring", "interesting（有趣的）↔ boring（无聊的）。", "interested", "exciting", "funny"),
            it("Whose book is this? 问的是？", "书是谁的", "whose 用来问所属关系。", "书在哪里", "书多少钱", "书是什么颜色"),
            it("「knife」的复数形式是？", "knives", "以 -fe 结尾常变 -ves：knife → knives。", "knifes", "knifs", "knife"),
        },
        {
            it("If it ___ tomorrow, we will stay at home.", "rains", "主句用将来时，条件从句用一般现在时表将来。", "will rain", "rain", "rained"),
            it("「have been to」表示？", "曾经去过且已回来", "have been to 强调经历，人已经回来。", "去了还没回来", "将要去", "一直住在那里"),
            it("「population」的意思是？", "人口", "population = 人口数量。", "污染", "普及", "位置"),
            it("He said he ___ busy.", "was", "主句过去时，宾语从句时态要呼应，用 was。", "is", "will be", "has been"),
            it("「hardly」的意思是？", "几乎不", "hardly 是否定副词，别和 hard（努力地）混淆。", "努力地", "坚硬地", "几乎"),
            it("six hundred and fifty 是哪个数？", "650", "600 + 50 = 650。", "605", "560", "615"),
        },
    };

    /**
     * Returns the six items for a Chinese level, clamping rather than rejecting bad input: a level
     * of 0 or -3 gives level 1, and 9 gives level 6. The result is the same array instance held in
     * CN, so any change a caller makes to it is seen by every later call.
     */
    public static Item[] chinese(int level) {
        // Clamping keeps index 0, the null placeholder, and indexes past 6 out of reach; otherwise
        // level 0 would return null and level 7 would throw ArrayIndexOutOfBoundsException.
        if (level < 1) level = 1; else if (level > 6) level = 6;
        return CN[level];
    }

    /**
     * Same clamping and sharing rules as chinese, but reads EN. A level number picks a row by
     * index only, so Chinese and English items at the same level are not related to each other.
     */
    public static Item[] english(int level) {
        // Needed for the same reason as in chinese: without it, level 0 hits the null row and
        // anything above 6 runs past the end of EN.
        if (level < 1) level = 1; else if (level > 6) level = 6;
        return EN[level];
    }

    /**
     * The private constructor stops instances from being made; all access goes through the two
     * static lookups.
     */
    private WordBank() {}
}
