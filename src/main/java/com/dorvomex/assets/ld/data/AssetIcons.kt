/*
 * Holds a fixed, in-memory catalog of icon name strings grouped under named categories, and offers
 * three read-only lookups over it. The categories list is built once, when the singleton object is
 * first used. Every function only reads from it, and the lists are read-only Kotlin lists, so
 * callers cannot change the catalog at runtime. getAllIcons joins every category in declaration
 * order, getIconsByCategory picks one group by its exact name, and getDefaultIcon returns a fixed
 * name that today matches the first entry of the first group. No call order is required; each
 * function can be called at any time and gives the same result.
 */
package com.dorvomex.assets.ld.data

/**
 * 应用内置的资产图标列表
 */
object AssetIcons {

    /**
     * A named group of icon names. The name is the key that getIconsByCategory compares with exact
     * string equality, so a caller's text must match it character for character, including the
     * Chinese characters. As a data class, two instances are equal only when both the name and the
     * whole icon list, in the same order, are equal. The order of icons is kept as declared, and
     * it is the order callers get back from both getIconsByCategory and getAllIcons.
     */
    data class IconCategory(
        val name: String,
        val icons: List<String>
    )

    /**
     * Category order matters in two places: getAllIcons emits the groups in this order, and if two
     * categories ever shared a name, getIconsByCategory would return the first one. Within most
     * groups the names are listed in plain string order, not numeric order. For example, "shuma10"
     * comes before "shuma2", because the comparison goes character by character and '1' < '2'. The
     * first group uses two-digit numbers ("icon_01" to "icon_60"), so its string order and numeric
     * order agree. To add an icon, append its name to the matching listOf. If "icon_01" were
     * removed, getDefaultIcon would name an icon that is no longer in the catalog.
     */
    val categories = listOf(
        // 基本图标 (icon_01 ~ icon_60)
        IconCategory(
            name = "基础",
            icons = listOf(
                "icon_01", "icon_02", "icon_03", "icon_04", "icon_05", "icon_06", "icon_07", "icon_08", "icon_09", "icon_10",
                "icon_11", "icon_12", "icon_13", "icon_14", "icon_15", "icon_16", "icon_17", "icon_18", "icon_19", "icon_20",
                "icon_21", "icon_22", "icon_23", "icon_24", "icon_25", "icon_26", "icon_27", "icon_28", "icon_29", "icon_30",
                "icon_31", "icon_32", "icon_33", "icon_34", "icon_35", "icon_36", "icon_37", "icon_38", "icon_39", "icon_40",
                "icon_41", "icon_42", "icon_43", "icon_44", "icon_45", "icon_46", "icon_47", "icon_48", "icon_49", "icon_50",
                "icon_51", "icon_52", "icon_53", "icon_54", "icon_55", "icon_56", "icon_57", "icon_58", "icon_59", "icon_60"
            )
        ),
        // 数码类
        IconCategory(
            name = "数码",
            icons = listOf(
                "shuma1", "shuma10", "shuma11", "shuma12", "shuma13", "shuma14", "shuma15", "shuma16", "shuma17", "shuma18", "shuma19",
                "shuma2", "shuma20", "shuma21", "shuma22", "shuma23", "shuma24", "shuma25", "shuma26", "shuma27", "shuma28", "shuma29",
                "shuma3", "shuma30", "shuma31", "shuma32", "shuma33", "shuma34", "shuma35", "shuma36", "shuma37", "shuma38", "shuma39",
                "shuma4", "shuma40", "shuma41", "shuma42", "shuma43", "shuma44", "shuma45", "shuma46", "shuma47", "shuma48", "shuma49",
                "shuma5", "shuma50", "shuma6", "shuma7", "shuma8", "shuma9"
            )
        ),
        // 家具类
        IconCategory(
            name = "家具",
            icons = listOf(
                "jiaju1", "jiaju10", "jiaju11", "jiaju12", "jiaju13", "jiaju14", "jiaju15", "jiaju16", "jiaju17", "jiaju18", "jiaju19",
                "jiaju2", "jiaju20", "jiaju21", "jiaju22", "jiaju23", "jiaju24", "jiaju25", "jiaju26", "jiaju27", "jiaju28", "jiaju29",
                "jiaju3", "jiaju30", "jiaju31", "jiaju32", "jiaju33", "jiaju34", "jiaju35", "jiaju36", "jiaju37", "jiaju38", "jiaju39",
                "jiaju4", "jiaju40", "jiaju41", "jiaju42", "jiaju43", "jiaju44", "jiaju45", "jiaju46", "jiaju47", "jiaju48", "jiaju49",
                "jiaju5", "jiaju50", "jiaju6", "jiaju7", "jiaju8", "jiaju9"
            )
        ),
        // 服饰类
        IconCategory(
            name = "服饰",
            icons = listOf(
                "fushi1", "fushi10", "fushi11", "fushi12", "fushi13", "fushi14", "fushi15", "fushi16", "fushi17", "fushi18", "fushi19",
                "fushi2", "fushi20", "fushi21", "fushi22", "fushi23", "fushi24", "fushi25", "fushi26", "fushi27", "fushi28", "fushi29",
                "fushi3", "fushi30", "fushi31", "fushi32", "fushi33", "fushi34", "fushi35", "fushi36", "fushi37", "fushi38", "fushi39",
                "fushi4", "fushi40", "fushi41", "fushi42", "fushi43", "fushi44", "fushi45", "fushi46", "fushi47", "fushi48", "fushi49",
                "fushi5", "fushi50", "fushi51", "fushi52", "fushi53", "fushi54", "fushi55", "fushi56", "fushi57", "fushi58", "fushi59",
                "fushi6", "fushi60", "fushi61", "fushi62", "fushi63", "fushi64", "fushi65", "fushi7", "fushi8", "fushi9"
            )
        ),
        // 交通类
        IconCategory(
            name = "交通",
            icons = listOf(
                "jiaotong1", "jiaotong10", "jiaotong11", "jiaotong12", "jiaotong13", "jiaotong14", "jiaotong15", "jiaotong16", "jiaotong17", "jiaotong18", "jiaotong19",
                "jiaotong2", "jiaotong20", "jiaotong21", "jiaotong22", "jiaotong23", "jiaotong24", "jiaotong25", "jiaotong26", "jiaotong27", "jiaotong28", "jiaotong29",
                "jiaotong3", "jiaotong30", "jiaotong31", "jiaotong32", "jiaotong33", "jiaotong34", "jiaotong35", "jiaotong36", "jiaotong37", "jiaotong38", "jiaotong39",
                "jiaotong4", "jiaotong40", "jiaotong41", "jiaotong42", "jiaotong43", "jiaotong44", "jiaotong45", "jiaotong46", "jiaotong47", "jiaotong48", "jiaotong49",
                "jiaotong5", "jiaotong50", "jiaotong51", "jiaotong52", "jiaotong53", "jiaotong54", "jiaotong55", "jiaotong56", "jiaotong57", "jiaotong58", "jiaotong59",
                "jiaotong6", "jiaotong60", "jiaotong61", "jiaotong62", "jiaotong63", "jiaotong64", "jiaotong65", "jiaotong7", "jiaotong8", "jiaotong9"
            )
        ),
        // 动物类
        IconCategory(
            name = "动物",
            icons = listOf(
                "chongwu1", "chongwu10", "chongwu11", "chongwu12", "chongwu13", "chongwu14", "chongwu15", "chongwu16", "chongwu17", "chongwu18", "chongwu19",
                "chongwu2", "chongwu20", "chongwu21", "chongwu22", "chongwu23", "chongwu24", "chongwu25", "chongwu26", "chongwu27", "chongwu28", "chongwu29",
                "chongwu3", "chongwu30", "chongwu31", "chongwu32", "chongwu33", "chongwu34", "chongwu35", "chongwu36", "chongwu37",
                "chongwu4", "chongwu5", "chongwu6", "chongwu7", "chongwu8", "chongwu9"
            )
        ),
        // 工具类
        IconCategory(
            name = "工具",
            icons = listOf(
                "gongju1", "gongju10", "gongju11", "gongju12", "gongju13", "gongju14", "gongju15", "gongju16", "gongju17", "gongju18", "gongju19",
                "gongju2", "gongju20", "gongju21", "gongju22", "gongju23", "gongju24", "gongju25", "gongju26", "gongju27", "gongju28", "gongju29",
                "gongju3", "gongju30", "gongju31", "gongju32", "gongju33", "gongju34", "gongju35",
                "gongju4", "gongju5", "gongju6", "gongju7", "gongju8", "gongju9"
            )
        ),
        // 体育类
        IconCategory(
            name = "体育",
            icons = listOf(
                "tiyu1", "tiyu10", "tiyu11", "tiyu12", "tiyu13", "tiyu14", "tiyu15", "tiyu16", "tiyu17", "tiyu18", "tiyu19",
                "tiyu2", "tiyu20", "tiyu21", "tiyu22", "tiyu23", "tiyu24", "tiyu25", "tiyu26", "tiyu27", "tiyu28", "tiyu29",
                "tiyu3", "tiyu30", "tiyu31", "tiyu32", "tiyu33", "tiyu34", "tiyu35", "tiyu36", "tiyu37", "tiyu38", "tiyu39",
                "tiyu4", "tiyu40", "tiyu41", "tiyu42", "tiyu43", "tiyu44", "tiyu45", "tiyu46", "tiyu47", "tiyu48", "tiyu49",
                "tiyu5", "tiyu50", "tiyu6", "tiyu7", "tiyu8", "tiyu9"
            )
        ),
        // 娱乐类
        IconCategory(
            name = "娱乐",
            icons = listOf(
                "wanju1", "wanju10", "wanju11", "wanju12", "wanju13", "wanju14", "wanju15", "wanju16", "wanju17", "wanju18", "wanju19",
                "wanju2", "wanju20", "wanju21", "wanju22", "wanju23", "wanju24", "wanju25", "wanju26", "wanju27", "wanju28", "wanju29",
                "wanju3", "wanju30", "wanju4", "wanju5", "wanju6", "wanju7", "wanju8", "wanju9"
            )
        ),
        // 乐器
        IconCategory(
            name = "乐器",
            icons = listOf(
                "yueqi1", "yueqi10", "yueqi11", "yueqi12", "yueqi13", "yueqi14", "yueqi15", "yueqi16", "yueqi17", "yueqi18", "yueqi19",
                "yueqi2", "yueqi20", "yueqi21", "yueqi22", "yueqi23", "yueqi24", "yueqi25", "yueqi26", "yueqi27", "yueqi28", "yueqi29",
                "yueqi3", "yueqi30", "yueqi31", "yueqi32", "yueqi33", "yueqi34", "yueqi35", "yueqi36", "yueqi37", "yueqi38", "yueqi39",
                "yueqi4", "yueqi40", "yueqi41", "yueqi42", "yueqi43", "yueqi44", "yueqi45", "yueqi46", "yueqi47", "yueqi48", "yueqi49",
                "yueqi5", "yueqi50", "yueqi51", "yueqi52", "yueqi53", "yueqi54", "yueqi55", "yueqi56", "yueqi57", "yueqi58", "yueqi59",
                "yueqi6", "yueqi60", "yueqi7", "yueqi8", "yueqi9"
            )
        ),
        // 艺术类
        IconCategory(
            name = "艺术",
            icons = listOf(
                "yishu1", "yishu10", "yishu11", "yishu12", "yishu13", "yishu14", "yishu15",
                "yishu2", "yishu3", "yishu4", "yishu5", "yishu6", "yishu7", "yishu8", "yishu9"
            )
        ),
        // 美妆类
        IconCategory(
            name = "美妆",
            icons = listOf(
                "meizhuang1", "meizhuang10", "meizhuang11", "meizhuang12", "meizhuang13", "meizhuang14", "meizhuang15", "meizhuang16", "meizhuang17", "meizhuang18", "meizhuang19",
                "meizhuang2", "meizhuang20", "meizhuang21", "meizhuang22", "meizhuang23", "meizhuang24", "meizhuang25", "meizhuang26", "meizhuang27", "meizhuang28", "meizhuang29",
                "meizhuang3", "meizhuang30", "meizhuang31", "meizhuang32", "meizhuang33", "meizhuang34", "meizhuang35", "meizhuang36", "meizhuang37", "meizhuang38", "meizhuang39",
                "meizhuang4", "meizhuang40", "meizhuang41", "meizhuang42", "meizhuang43", "meizhuang44", "meizhuang45", "meizhuang46", "meizhuang47", "meizhuang48", "meizhuang49",
                "meizhuang5", "meizhuang50", "meizhuang51", "meizhuang52", "meizhuang53", "meizhuang54", "meizhuang55", "meizhuang56", "meizhuang57", "meizhuang58", "meizhuang59",
                "meizhuang6", "meizhuang60", "meizhuang61", "meizhuang62", "meizhuang63", "meizhuang64", "meizhuang65", "meizhuang66", "meizhuang67", "meizhuang68", "meizhuang69",
                "meizhuang7", "meizhuang70", "meizhuang71", "meizhuang72", "meizhuang73", "meizhuang74", "meizhuang75", "meizhuang8", "meizhuang9"
            )
        ),
        // 家电
        IconCategory(
            name = "家电",
            icons = listOf(
                "dainqi1", "dainqi10", "dainqi11", "dainqi12", "dainqi13", "dainqi14", "dainqi15", "dainqi16", "dainqi17", "dainqi18", "dainqi19",
                "dainqi2", "dainqi20", "dainqi21", "dainqi22", "dainqi23", "dainqi24", "dainqi25", "dainqi26", "dainqi27", "dainqi28", "dainqi29",
                "dainqi3", "dainqi30", "dainqi4", "dainqi5", "dainqi6", "dainqi7", "dainqi8", "dainqi9"
            )
        ),
        // 品牌标志
        IconCategory(
            name = "品牌",
            icons = listOf(
                "brand_1", "brand_10", "brand_11", "brand_12", "brand_13", "brand_14", "brand_15", "brand_16", "brand_17", "brand_18", "brand_19",
                "brand_2", "brand_20", "brand_21", "brand_22", "brand_23", "brand_24", "brand_25", "brand_26", "brand_27", "brand_28", "brand_29",
                "brand_3", "brand_30", "brand_31", "brand_32", "brand_33", "brand_34", "brand_35", "brand_36", "brand_37", "brand_38", "brand_39",
                "brand_4", "brand_40", "brand_41", "brand_42", "brand_43", "brand_44", "brand_45", "brand_46", "brand_47", "brand_48", "brand_49",
                "brand_5", "brand_50", "brand_51", "brand_52", "brand_53", "brand_54", "brand_55", "brand_56", "brand_57", "brand_58", "brand_59",
                "brand_6", "brand_60", "brand_61", "brand_62", "brand_63", "brand_64", "brand_65", "brand_66", "brand_67", "brand_68", "brand_69",
                "brand_7", "brand_70", "brand_71", "brand_8", "brand_9"
            )
        ),
        // 健身器材
        IconCategory(
            name = "健身",
            icons = listOf(
                "jianshen1", "jianshen10", "jianshen11", "jianshen12", "jianshen13", "jianshen14", "jianshen15", "jianshen16", "jianshen17", "jianshen18", "jianshen19",
                "jianshen2", "jianshen20", "jianshen21", "jianshen22", "jianshen23",
                "jianshen3", "jianshen4", "jianshen5", "jianshen6", "jianshen7", "jianshen8", "jianshen9"
            )
        ),
        // 植物
        IconCategory(
            name = "植物",
            icons = listOf(
                "zhiwu1", "zhiwu10", "zhiwu11", "zhiwu12", "zhiwu13", "zhiwu14", "zhiwu15", "zhiwu16", "zhiwu17", "zhiwu18", "zhiwu19",
                "zhiwu2", "zhiwu20", "zhiwu21", "zhiwu22", "zhiwu23", "zhiwu24", "zhiwu25", "zhiwu26", "zhiwu27", "zhiwu28", "zhiwu29",
                "zhiwu3", "zhiwu30", "zhiwu31", "zhiwu32", "zhiwu33", "zhiwu34", "zhiwu35", "zhiwu36", "zhiwu37", "zhiwu38", "zhiwu39",
                "zhiwu4", "zhiwu40", "zhiwu41", "zhiwu42", "zhiwu43", "zhiwu44", "zhiwu45", "zhiwu46", "zhiwu47", "zhiwu48", "zhiwu49",
                "zhiwu5", "zhiwu50", "zhiwu51", "zhiwu52", "zhiwu53", "zhiwu54", "zhiwu55", "zhiwu6", "zhiwu7", "zhiwu8", "zhiwu9"
            )
        ),
        // 水果
        IconCategory(
            name = "水果",
            icons = listOf(
                "shuguo1", "shuguo10", "shuguo11", "shuguo12", "shuguo13", "shuguo14", "shuguo15", "shuguo16", "shuguo17", "shuguo18", "shuguo19",
                "shuguo2", "shuguo20", "shuguo21", "shuguo22", "shuguo23", "shuguo24", "shuguo25", "shuguo26", "shuguo27", "shuguo28", "shuguo29",
                "shuguo3", "shuguo4", "shuguo5", "shuguo6", "shuguo7", "shuguo8", "shuguo9"
            )
        ),
        // 食物
        IconCategory(
            name = "食物",
            icons = listOf(
                "shiwu1", "shiwu10", "shiwu11", "shiwu12", "shiwu13", "shiwu14", "shiwu15", "shiwu16", "shiwu17", "shiwu18", "shiwu19",
                "shiwu2", "shiwu20", "shiwu21", "shiwu22", "shiwu23", "shiwu24", "shiwu25", "shiwu26", "shiwu27", "shiwu28", "shiwu29",
                "shiwu3", "shiwu30", "shiwu31", "shiwu32", "shiwu33", "shiwu34", "shiwu35", "shiwu36", "shiwu37", "shiwu38", "shiwu39",
                "shiwu4", "shiwu40", "shiwu41", "shiwu42", "shiwu43", "shiwu44", "shiwu45", "shiwu46", "shiwu47", "shiwu48", "shiwu49",
                "shiwu5", "shiwu50", "shiwu51", "shiwu52", "shiwu53", "shiwu54", "shiwu55", "shiwu56", "shiwu57", "shiwu58", "shiwu59",
                "shiwu6", "shiwu60", "shiwu61", "shiwu62", "shiwu63", "shiwu64", "shiwu65", "shiwu66", "shiwu7", "shiwu8", "shiwu9"
            )
        )
    )

    /**
     * 获取所有图标（扁平列表）
     */
    fun getAllIcons(): List<String> {
        // flatMap copies each category's icons, in category order, into one new list. distinct
        // then drops later repeats while keeping each name at its first position. For example, if
        // "icon_01" also appeared under 数码, the result would hold it once, at index 0, and its
        // second copy would be gone. Both steps run on every call, so each call walks the whole
        // catalog and returns a fresh list. Callers that need it often can keep the result. With
        // the catalog as declared, the result is never empty.
        return categories.flatMap { it.icons }.distinct()
    }

    /**
     * 根据类别获取图标
     */
    fun getIconsByCategory(categoryName: String): List<String> {
        // find scans categories from front to back and stops at the first one whose name equals
        // categoryName exactly. There is no trimming or case folding, so "数码 " with a trailing
        // space matches nothing. On a miss, find returns null, and the Elvis operator turns that
        // into an empty list. Callers therefore never receive null, but they cannot tell an
        // unknown category from one that has no icons. For example, "家电" returns the list starting
        // with "dainqi1", while "Appliances" returns an empty list. On a match, the category's own
        // icons list instance is returned, not a copy.
        return categories.find { it.name == categoryName }?.icons ?: emptyList()
    }

    /**
     * 获取默认图标
     */
    fun getDefaultIcon(): String {
        // Returns a constant rather than reading from categories, so it stays "icon_01" even if
        // that name is removed or the groups are reordered. Today it equals
        // categories[0].icons[0], and so it is also the first element of getAllIcons(). Keeping
        // the two in step is a manual job: nothing here checks that the returned name still exists
        // in the catalog.
        return "icon_01"
    }
}
