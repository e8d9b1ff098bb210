/*
 * Builds a fixed sample menu of twelve MenuItem entries from compact rows, turning each category
 * code into names in three locales and each price into USD and KHR amounts.
 */
package com.pritefen.pos.offline.domain

import com.pritefen.pos.offline.sync.MenuItem

object SampleCatalog {
    /**
     * Each row holds the item id, a category code, Chinese, English and Khmer names, then a price
     * string; any code other than 1 to 3 maps to drinks.
     */
    val items: List<MenuItem> = listOf(
        listOf("1","1","鸡肉饭","Chicken rice","បាយសាច់មាន់","250"), listOf("2","1","牛肉炒饭","Beef fried rice","បាយឆាសាច់គោ","350"),
        listOf("3","1","蔬菜炒饭","Vegetable rice","បាយឆាបន្លែ","220"), listOf("4","2","牛肉面","Beef noodles","មីសាច់គោ","300"),
        listOf("5","2","炒面","Stir-fried noodles","មីឆា","280"), listOf("6","2","鲜虾汤面","Shrimp noodle soup","មីស៊ុបបង្គា","400"),
        listOf("7","3","炸春卷","Spring rolls","ណែមចៀន","180"), listOf("8","3","烤鸡翅","Grilled wings","ស្លាបមាន់អាំង","320"),
        listOf("9","3","蔬菜沙拉","Garden salad","សាឡាត់បន្លែ","200"), listOf("10","4","冰茶","Iced tea","តែទឹកកក","100"),
        listOf("11","4","冰咖啡","Iced coffee","កាហ្វេទឹកកក","180"), listOf("12","4","鲜柠檬水","Lemon juice","ទឹកក្រូចឆ្មា","120")
    ).map { row ->
        val category = when (row[1]) { "1" -> listOf("米饭","Rice","បាយ"); "2" -> listOf("面食","Noodles","មី"); "3" -> listOf("小吃","Sides","អាហារសម្រន់"); else -> listOf("饮品","Drinks","ភេសជ្ជៈ") }
        // The KHR amount is this value times 4000, so "250" gives 1,000,000.
        val usd = row[5].toLong()
        MenuItem(row[0], row[1], mapOf("zh-CN" to category[0],"en" to category[1],"km" to category[2]), mapOf("zh-CN" to row[2],"en" to row[3],"km" to row[4]), mapOf("USD" to usd,"KHR" to usd * 4000), true)
    }
}
